/*
 * Gathers device, network, app and display facts into one DeviceDo, each field already formatted
 * as a "key=value" fragment. getConnectionPara fills the fields in a fixed sequence of independent
 * steps. Most steps that query a system service sit in their own try block, so a failure there
 * sets a "0" or empty value and does not stop later steps. getBrandId and getTcnSt turn the device
 * brand and the network operator name into short codes for that object.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * 取得各項資料
 *
 */
public class DeviceInfo{

	/**
	 * Plain holder filled by getConnectionPara; it is an inner (non-static) class, so creating one
	 * needs a DeviceInfo instance.
	 */
	public class DeviceDo {
		
		
		public String adID;
		public String strTcn;
		public String lat;
		public String lng;
		public String anID;
		public String net;  //網路型態
		public String appID;
		public String osID;
		public String deviceID;
		public String ipsID;
		public String versionNum;
		public String deviceBrand;
		public String screenWidth;
		public String screenHigh;
		public String dip;

	}

	/**
	 * get device the information
	 * @return DeviceDo、DeviceDo.lat = lat、DeviceDo..lng = lng、DeviceDo.anID = anID、DeviceDo.net = wifi mobile three g、DeviceDo.appID = appID、DeviceDo.osID = osID、DeviceDo.deviceID = deviceID、DeviceDo.lng = lng、DeviceDo.ipsID = ipsID、DeviceDo.versionNum = versionNum、DeviceDo.deviceBrand = deviceBrand、DeviceDo.screenWidth = screenWidth、DeviceDo.screenHigh = screenHigh、DeviceDo.dip = dip 
	 */
	public DeviceDo getConnectionPara(Context mContext) {

		DeviceDo d = new DeviceDo();

		try {

			LocationManager locationManager = (LocationManager)	mContext.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locationManager.getAllProviders();
			// Providers are tried in the order returned. The first enabled one with a last known
			// fix sets lat and lng and ends the loop. An enabled one without a fix writes zeros
			// but lets the next provider try. If no provider is enabled, both fields stay null.
			for (String provider : providers) {
				if (locationManager.isProviderEnabled(provider)) {
					Location NowLocation = locationManager.getLastKnownLocation(provider);
					if (NowLocation != null) {
						if(String.valueOf(NowLocation .getLatitude()) != null && String.valueOf(NowLocation.getLongitude()) != null ){
							d.lat = String.format("lat=%s",String.valueOf(NowLocation .getLatitude()) );
							d.lng = String.format("lng=%s",String.valueOf(NowLocation.getLongitude())) ;
						}else{
							d.lat = String.format("lat=%s","0");
							d.lng = String.format("lng=%s","0");
						}

						break;
					}else{
						d.lat = String.format("lat=%s","0");
						d.lng = String.format("lng=%s","0");
					}
				}
			}

		} catch (Exception e) {
			// Any exception from the location lookup, such as a SecurityException when location
			// permission is missing, falls back to "lat=0" and "lng=0".
			d.lat = String.format("lat=%s","0");
			d.lng = String.format("lng=%s","0");

		}

		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm.getDeviceId() != null){
				d.anID = String.format("anid=%s", tm.getDeviceId());
			}else{
				d.anID = String.format("anid=%s","0");
			}

		} catch (Exception e) {
			d.anID = String.format("anid=%s","0");

		}


		try {
		    
         
			ConnectivityManager conMan = (ConnectivityManager) 
					mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();
			NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State wifi = wifiInfo == null ? NetworkInfo.State.UNKNOWN : wifiInfo.getState();

			// Mobile takes precedence: a connected or connecting mobile network gives "n=3" even
			// when Wi-Fi is also up, Wi-Fi alone gives "n=2", and no network also ends as "n=3".
			if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
				d.net = String.format("n=%s","3"); 
			}else if(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING){
				d.net = String.format("n=%s","2"); 
			}else{
				d.net = String.format("n=%s","3"); 
			}

		} catch (Exception e) {
			d.net = String.format("n=%s","3"); 
		}

		if( mContext.getPackageName() != null){
			d.appID = String.format("appid=%s",mContext.getPackageName()); 
		}else{
			d.appID = String.format("appid=%s","0"); 
		}

		// Both values are fixed codes written the same way for every device.
		d.osID = String.format("o=%s","6"); 

		d.deviceID = String.format("d=%s","2"); 


		
		try{
			TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// The SIM operator string goes in unchanged; a null value or an exception gives "i="
			// with nothing after it.
			String networkOperator = manager.getSimOperator();
			if((networkOperator != null)){
				d.ipsID = String.format("i=%s",networkOperator);
			}else{
				d.ipsID = String.format("i=%s",""); 
			}
		}catch (Exception e) {
			d.ipsID = String.format("i=%s",""); 
		}


		d.versionNum = String.format("v=%s","1.1.0"); 
		
		String brandId = getBrandId();
		if(brandId != null){
			d.deviceBrand = String.format("dn=%s",brandId); 
		}else{
			d.deviceBrand = String.format("dn=%s","0");
		}
		
		// The context is cast to Activity to read the window's display size, so a non-Activity
		// context throws ClassCastException out of this method, because this step is not inside a
		// try block.
		DisplayMetrics dm = new DisplayMetrics();    
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        if(String.valueOf(dm.widthPixels) != null){
        	d.screenWidth = String.format("w=%s",String.valueOf(dm.widthPixels));
        }else{
        	d.screenWidth = String.format("w=%s","0");
        }
        
        if(String.valueOf(dm.heightPixels) != null){
        	d.screenHigh = String.format("h=%s",String.valueOf(dm.heightPixels));
        }else{
        	d.screenHigh = String.format("h=%s","0");
        }
        
        
        // Density comes from the resources' metrics, separate from the window metrics above; for
        // example, 480 becomes "dip=480".
        String dpi = String.valueOf(mContext.getResources().getDisplayMetrics().densityDpi);
        
        if(dpi != null){
        	d.dip = String.format("dip=%s",dpi);
        }else{
        	d.dip = String.format("dip=%s","0");
        }
        
        try {
        	TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        	// An exception inside getTcnSt, including one from a null operator name, is caught
        	// below and gives "tcn=0".
        	String tcnSt = getTcnSt(tm);
        	
        	if(tcnSt != null){
        		// %S upper-cases the code, which leaves the upper-case codes returned by getTcnSt
        		// unchanged.
        		d.strTcn = String.format("tcn=%S",tcnSt); 
        	}else{
        		d.strTcn = String.format("tcn=%s","0");
        	}

        } catch (Exception e) {
        	d.strTcn = String.format("tcn=%s","0");
        }
        
		return d;

	}

	/**
	 * Compares the current network operator name exactly and case-sensitively. Two different names
	 * both yield "TCC", and any unlisted name yields "0".
	 */
	public String getTcnSt(TelephonyManager tm){

		String tcnSt = tm.getNetworkOperatorName();
		
		if(tcnSt.equals("遠傳電信")){
			return "FET";
		}else if(tcnSt.equals("台灣大哥大")){
			return "TCC";
		}else if(tcnSt.equals("中華電信")){
			return "CHT";
		}else if(tcnSt.equals("亞太電信")){
			return "APBW";
		}else if(tcnSt.equals("威寶電信")){
			return "VIBO";
		}else if(tcnSt.equals("TW Mobile")){
			return "TCC";
		}else{
			return "0";
		}
				
	}
	
	/**
	 * Upper-cases Build.BRAND before comparing, so a brand reported in lower case matches the same
	 * entry. Every branch returns a literal, so the result is never null, and any unlisted brand
	 * gives "0".
	 */
	public String getBrandId(){
		
		String brand = android.os.Build.BRAND;
		brand = brand.toUpperCase();
		
		if(brand.equals("HTC")){
			return "2";
		}else if(brand.equals("SAMSUNG")){
			return "3";
		}else if(brand.equals("SONY")){
			return "4";
		}else if(brand.equals("ASUS")){
			return "5";
		}else if(brand.equals("LG")){
			return "6";
		}else if(brand.equals("HUAWEI")){
			return "7";
		}else if(brand.equals("MI")){
			return "8";
		}else if(brand.equals("INFOCUS")){
			return "9";
		}else if(brand.equals("OPPO")){
			return "10";
		}else if(brand.equals("NOKIA")){
			return "11";
		}else if(brand.equals("MOTOROLA")){
			return "12";
		}else if(brand.equals("NEXUS")){
			return "13";
		}else{
			return "0";
		}
		
	}
	
}
