/*
 * Gathers device, network, carrier and screen facts into a DeviceDo whose fields are mostly
 * preformatted "key=value" strings. When a lookup fails or throws, it puts in "0" or an empty
 * value instead. getConnectionPara does the collecting and uses getBrandId and getTcnSt to turn
 * the raw brand and carrier names into short codes. getNetWork separately reports the type name of
 * a connected network, and getDeviceName builds a display name from the build's manufacturer and
 * model. System services are looked up again on every call, so nothing is cached between calls.
 */
package com.velvozo.ad;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.List;

public class DeviceInfo {


	/**
	 * Holds one snapshot built by getConnectionPara. As a non-static inner class, an instance can
	 * only be created through a DeviceInfo instance.
	 */
	public class DeviceDo {
		public String lng;
		public String lat;
		public String net;
		public String appID;
		public String osID;
		public String ipsID;
		public String deviceID;
		public String versionNum;
		public String deviceBrand;
		public String screenWidth;
		public String screenHigh;
		public String dpi;
		public String nt;
		public String strTcn;
		public String osVer;
		public String adID;
		public Boolean isNetWork;
		public Boolean isNetWork1;
		
		/**
		 * Only lat and lng get defaults, as a bare "0" without the "lat="/"lng=" prefix. They keep
		 * that form when no location provider is enabled, because the loop below then never writes
		 * them.
		 */
		public DeviceDo()
		{
			this.lat = "0";
			this.lng = "0";
		};
	}

	public DeviceDo getConnectionPara(Context context) {
		DeviceDo d = new DeviceDo();
		try {
			// GPS Location Service
			LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locMan.getAllProviders();

			// Providers are tried in list order, and the first one with a last-known fix ends the
			// loop. An enabled provider without a fix writes zeroed values that a later provider
			// may still overwrite. A SecurityException from a missing location permission falls
			// into the catch and also yields zeros.
			for (String provider : providers) {
				if (locMan.isProviderEnabled(provider)) {
					Location NowLocation = locMan.getLastKnownLocation(provider);
					if (NowLocation != null) {
						if (String.valueOf(NowLocation.getLatitude()) != null
								&& String.valueOf(NowLocation.getLongitude()) != null) {
							d.lat = String.format("lat=%s", String.valueOf(NowLocation.getLatitude()));
							d.lng = String.format("lng=%s", String.valueOf(NowLocation.getLongitude()));
							break;
						} else {
							d.lat = String.format("lat=%s", String.valueOf(0));
							d.lng = String.format("lng=%s", String.valueOf(0));
						}
					} else {
						d.lat = String.format("lat=%s", String.valueOf(0));
						d.lng = String.format("lng=%s", String.valueOf(0));
					}
				}
			}
		} catch (Exception e) {
			d.lat = String.format("lat=%s", String.valueOf(0));
			d.lng = String.format("lng=%s", String.valueOf(0));
		}

		// Network
		try {
			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getNetworkInfo for a type the device lacks is null, and that type counts as down.
			NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();
			NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State wifi = wifiInfo == null ? NetworkInfo.State.UNKNOWN : wifiInfo.getState();

			// Mobile is checked before Wi-Fi, so a device with both up reports n=3. With neither
			// connected the result is also n=3, so n=2 appears only when Wi-Fi alone is connected
			// or connecting.
			if ((mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)) {
				d.net = String.format("n=%s", "3");
			} else if ((wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)) {
				d.net = String.format("n=%s", "2");
			} else {
				d.net = String.format("n=%s", "3");
			}

			// isNetWork follows the active network, independently of the mobile/Wi-Fi code above.
			// If anything in this block throws, net becomes n=3 but isNetWork stays null.
			NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				d.isNetWork = true;
			}else{
				d.isNetWork = false;
			}
		} catch (Exception e) {
			d.net = String.format("n=%s", "3");
		}

		// AppID

		if (context.getPackageName() != null) {
			d.appID = String.format("appid=%s", context.getPackageName());
		} else {
			d.appID = String.format("appid=%s", "0");
		}

		// OsID

		d.osID = String.format("o=%s", "6");

		// DeviceID

		d.deviceID = String.format("d=%s", "2");

		// ISP
		try {
			// A null service or any other exception here leaves ipsID as "i=" with an empty value.
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = tel.getSimOperator();
			if (networkOperator != null) {
				d.ipsID = String.format("i=%s", networkOperator);
			} else {
				d.ipsID = String.format("i=%s", "");
			}
		} catch (Exception e) {
			d.ipsID = String.format("i=%s", "");
		}

		// VersionNum

		d.versionNum = String.format("v=%s", "3.4.0");

		// DeviceBrand

		String strBrand = getBrandId();

		// The brand is sent as the numeric code from getBrandId; for example, Build.BRAND
		// "samsung" is upper-cased to "SAMSUNG" and gives "dn=3".
		if (strBrand != null) {
			d.deviceBrand = String.format("dn=%s", strBrand);
		} else {
			d.deviceBrand = String.format("dn=%s", "0");
		}

		// ScreenWidth
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		// Width and height are the default display's pixel metrics; for example, a 1080x2340
		// screen gives "w=1080" and "h=2340".
		if (String.valueOf(dm.widthPixels) != null) {
			d.screenWidth = String.format("w=%s", String.valueOf(dm.widthPixels));
		} else {
			d.screenWidth = String.format("w=%s", "0");
		}

		// ScreenHigh

		if (String.valueOf(dm.heightPixels) != null) {
			d.screenHigh = String.format("h=%s", String.valueOf(dm.heightPixels));
		} else {
			d.screenHigh = String.format("h=%s", "0");
		}

		// DPI

		String dpi = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
		// densityDpi comes from the resources' display metrics rather than the WindowManager
		// metrics above; for example, a 420 dpi screen gives "dip=420".
		if (dpi != null) {
			d.dpi = String.format("dip=%s", dpi);
		} else {
			d.dpi = String.format("dip=%s", "0");
		}

		// tcn

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getTcnSt throws on a null operator name, and the catch turns that into "tcn=0". The
			// %S conversion upper-cases the code.
			String strTcn = getTcnSt(tm);
			if (strTcn != null) {
				d.strTcn = String.format("tcn=%S", strTcn);
			} else {
				d.strTcn = String.format("tcn=%s", "0");
			}
		} catch (Exception e) {
			d.strTcn = String.format("tcn=%s", "0");
		}
		// osVer
		try {
			String osVer = android.os.Build.VERSION.RELEASE;
			if (osVer != null) {
				d.osVer = String.format("osVer=%s", osVer);
			} else {
				d.osVer = String.format("osVer=%s", "0");
			}
		} catch (Exception e) {
			d.osVer = String.format("osVer=%s", "0");
		}

		return d;
	}

	/**
	 * Returns the type name of a connected network, or an empty string when none is connected.
	 * Each connected entry overwrites strNt, so the last one in the list wins when several are up.
	 * Any exception, including a null NetworkInfo for a network that vanished during the loop,
	 * makes the result "wifi".
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public String getNetWork(Context pContext){
		String strNt = "";
		try {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) pContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Network[] mNetworks = mConnectivityManager.getAllNetworks(); 
				NetworkInfo mNetworkInfo; 
				for (Network mNetwork : mNetworks) { 
					mNetworkInfo = mConnectivityManager.getNetworkInfo(mNetwork); 
					// Connected指示是否连上
					if (mNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)) { 
						strNt = mNetworkInfo.getTypeName();
					}; 

				} 
			} else {
				// Before Lollipop, the array from getAllNetworkInfo is scanned the same way.
				if (mConnectivityManager != null) {
					@SuppressWarnings("deprecation")
					NetworkInfo[] mNetworkInfo = mConnectivityManager
					.getAllNetworkInfo();
					if (mNetworkInfo != null) {
						for (int i = 0; i < mNetworkInfo.length; i++) {
							if (mNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
								strNt = mNetworkInfo[i].getTypeName();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			strNt = "wifi";
		}
		
		return strNt;	
	}
	
	/**
	 * Maps the network operator name (not the SIM operator used for ipsID) to a short carrier code
	 * by exact, case-sensitive match. Two different names both map to "TCC". Any other name,
	 * including an empty one, becomes "0". A null name makes equals throw, so callers catch that.
	 */
	public String getTcnSt(TelephonyManager tm) {
		String tcnSt = "";
		tcnSt = tm.getNetworkOperatorName();// 取得網路業者
		if (tcnSt.equals("遠傳電信")) {
			tcnSt = "FET";
		} else if (tcnSt.equals("台灣大哥大")) {
			tcnSt = "TCC";
		} else if (tcnSt.equals("中華電信")) {
			tcnSt = "CHT";
		} else if (tcnSt.equals("亞太電信")) {
			tcnSt = "APBW";
		} else if(tcnSt.equals("威寶電信")){
			tcnSt = "VIBO";
		}else if(tcnSt.equals("TW Mobile")){
			tcnSt = "TCC";
		} else {
			tcnSt = "0";
		}
		return tcnSt;
	}

	/**
	 * Upper-cases Build.BRAND and compares it for exact equality against a fixed list. A brand
	 * that merely contains a listed name, such as "SAMSUNG-X", falls through to "0", so the result
	 * is never null.
	 */
	public String getBrandId() {
		String brandId = null;
		String brand = android.os.Build.BRAND;
		brand = brand.toUpperCase();
		if (brand.equals("HTC")) {
			brandId = "2";
		} else if (brand.equals("SAMSUNG")) {
			brandId = "3";
		} else if (brand.equals("SONY")) {
			brandId = "4";
		} else if (brand.equals("ASUS")) {
			brandId = "5";
		} else if (brand.equals("LG")) {
			brandId = "6";
		} else if (brand.equals("HUAWEI")) {
			brandId = "7";
		} else if (brand.equals("MI")) {
			brandId = "8";
		} else if (brand.equals("INFOCUS")) {
			brandId = "9";
		} else if (brand.equals("OPPO")) {
			brandId = "10";
		}   
		else if(brand.equals("NOKIA")){
			brandId = "11";
		} 
		else if(brand.equals("MOTOROLA")){
			brandId = "12";
		}
		else if(brand.equals("NEXUS")){
			brandId = "13";
		} else {
			brandId = "0";
		}

		return brandId;
	}

	/**
	 * Returns the consumer friendly device name
	 */

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The manufacturer is left out when the model already begins with it, so it is not
		// repeated. For example, "samsung" with model "SM-G991B" gives "Samsung SM-G991B". The
		// prefix check is case-sensitive.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	/**
	 * Upper-cases the first letter of each whitespace-separated word and leaves every other
	 * character as it is. A leading digit does not use up the capitalization, so "3rd gen" becomes
	 * "3Rd Gen". Null or empty input is returned unchanged.
	 */
	private static String capitalize(String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		char[] arr = str.toCharArray();
		boolean capitalizeNext = true;
		String phrase = "";
		for (char c : arr) {
			if (capitalizeNext && Character.isLetter(c)) {
				phrase += Character.toUpperCase(c);
				capitalizeNext = false;
				continue;
			} else if (Character.isWhitespace(c)) {
				capitalizeNext = true;
			}
			phrase += c;
		}
		return phrase;
	}
	


}
