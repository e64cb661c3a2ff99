/*
 * Gathers device, network and location facts into ready-made query fragments for ad requests.
 * getConnectionPara fills a DeviceDo in one pass, with each field already shaped as "key=value",
 * and uses getBrandId and getTcnSt for the coded brand and carrier values. Each telephony,
 * location and connectivity read falls back to a zero or empty value when it fails. getNetWork
 * reports the type name of a connected network separately. getAndid starts an asynchronous
 * advertising ID lookup whose result lands in the strAndid field.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.List;

public class DeviceInfo {

    /**
     * Written only by getAndid's onPostExecute on the main thread; null until that lookup has
     * finished, and null again when it failed.
     */
    String strAndid;

    /**
     * Value holder whose fields each carry a complete query fragment with its name included, e.g.
     * lat = "lat=0", so callers can join them with "&" without further formatting.
     */
    public class DeviceDo{
        public String lat;
        public String lng;
        public String anID;
        public String strTcn;//電信業者
        public String net;//網路類型
        public String appID;
        public String osID;//作業系統
        public String deviceID;
        public String ipsID;
        public String versionNum;//聯播網版本號
        public String deviceBrand;
        public String screenWidth;
        public String screenHigh;
        public String dip;//螢幕dpi
        public String osVer;
        public String adID;//廣告ID
        public String nt;
    }

    /**
     * Reads every value fresh on each call, so each call repeats the location, telephony and
     * connectivity queries. The context must be an Activity (see the screen step). On return every
     * field is non-null except nt and adID.
     */
    public DeviceDo getConnectionPara(Context context){

        DeviceDo dData = new DeviceDo();
        // Defaults for when no provider is enabled or none has a fix.
        dData.lat = String.format("lat=%s", String.valueOf(0));
        dData.lng = String.format("lng=%s", String.valueOf(0));

        try {
            LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Providers are tried in the order getAllProviders gives. The first enabled one with a
            // last known fix wins and ends the loop; an enabled one without a fix rewrites the
            // zero defaults and the search goes on. E.g. passive disabled, gps with no fix, then
            // network at 25.03/121.56 yields lat=25.03 and lng=121.56.
            List<String> providers =locMan.getAllProviders();
            for (String prov : providers) {
                if (locMan.isProviderEnabled(prov))
                {
                    Location NowLocation = locMan.getLastKnownLocation(prov);
                    if (NowLocation != null)
                    {
                        if (String.valueOf(NowLocation.getLatitude()) == null || String.valueOf(NowLocation.getLongitude()) == null)
                        {
                            dData.lat = String.format("lat=%s", String.valueOf(0));
                            dData.lng = String.format("lng=%s", String.valueOf(0));
                        }
                        else
                        {
                            dData.lat = String.format("lat=%s", String.valueOf(NowLocation.getLatitude()));
                            dData.lng = String.format("lng=%s", String.valueOf(NowLocation.getLongitude()));
                            break;
                        }
                    }
                    else
                    {
                        dData.lat = String.format("lat=%s", String.valueOf(0));
                        dData.lng = String.format("lng=%s", String.valueOf(0));
                    }
                }

            }
        }
        catch (Exception ex) {

            // Any failure lands here and resets both values to zero, such as a SecurityException
            // when location permission is missing or a NullPointerException from a null
            // LocationManager.
            dData.lat = String.format("lat=%s", String.valueOf(0));
            dData.lng = String.format("lng=%s", String.valueOf(0));
        }

        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId needs phone-state permission; without it the SecurityException falls to
            // the catch below and anid becomes 0.
            if(telephonyManager.getDeviceId()!=null)
            {
                dData.anID = String.format("anid=%s",telephonyManager.getDeviceId());
            }
            else
            {
                dData.anID = String.format("anid=%s","0");
            }
        }
        catch(Exception e)
        {
            dData.anID = String.format("anid=%s","0");
        }


        try {
            ConnectivityManager con = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A device without one of those radios has no NetworkInfo for it.
            NetworkInfo mobileInfo = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();//行動網路
            NetworkInfo wifiInfo = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wifi = wifiInfo == null ? NetworkInfo.State.UNKNOWN : wifiInfo.getState();
            // Mobile wins over wifi: n=2 only when mobile is neither connected nor connecting and
            // wifi is. Every other case, including no network at all, gives n=3. E.g. mobile
            // DISCONNECTED with wifi CONNECTED gives n=2, and both CONNECTED gives n=3.
            if(mobile == NetworkInfo.State.CONNECTED||mobile == NetworkInfo.State.CONNECTING)
            {
                dData.net = String.format("n=%s", "3");
            }
            else  if(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                dData.net = String.format("n=%s", "2");
            } else {
                dData.net = String.format("n=%s", "3");
            }
        } catch (Exception ex){
            // A missing ConnectivityManager or a permission error also maps to n=3.
            dData.net = String.format("n=%s", "3");
        }

        if(context.getPackageName()!=null)
        {
            dData.appID = String.format("appid=%s",context.getPackageName());
        }
        else
        {
            dData.appID = String.format("appid=%s","0");
        }

        // osID, deviceID and versionNum are fixed codes sent on every request, independent of the
        // device.
        dData.osID = String.format("o=%s", "6");//作業系統

        dData.deviceID = String.format("d=%s","2");//裝置碼

        try
        {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSimOperator gives the SIM's numeric operator code. A failure here yields an empty
            // i= fragment rather than 0, unlike the other telephony fields.
            String carrierName = tm.getSimOperator();//電信營運商
            if(carrierName!=null)
            {
                dData.ipsID =String.format("i=%s",carrierName);
            }
            else
            {
                dData.ipsID =String.format("i=%s","");
            }
        }
        catch(Exception e)
        {
            dData.ipsID =String.format("i=%s","");
        }


        dData.versionNum =String.format("v=%s","1.2.4");//聯播網版本號

        // getBrandId maps Build.BRAND to a numeric code, with 0 for brands outside its list.
        String manufacturer = getBrandId();
        if(manufacturer!=null)
        {
            dData.deviceBrand = String.format("dn=%s", manufacturer);//設備廠牌
        }
        else
        {
            dData.deviceBrand = String.format("dn=%s","0");
        }

        // The context must be an Activity: any other Context makes this cast throw
        // ClassCastException. Unlike the telephony and location steps, nothing here catches it, so
        // getConnectionPara fails as a whole.
        Activity curActivity = (Activity)context;
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills metrics with the default display's size in pixels, e.g. giving w=1080 and h=1920.
        curActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if(String.valueOf(metrics.widthPixels)!=null)
        {
            dData.screenWidth = String.format("w=%s", String.valueOf(metrics.widthPixels));

        }
        else
        {
            dData.screenWidth = String.format("w=%s", "0");
        }

        if(String.valueOf(metrics.heightPixels) != null)
        {
            dData.screenHigh = String.format("h=%s", String.valueOf(metrics.heightPixels));
        }
        else
        {
            dData.screenHigh = String.format("h=%s", "0");
        }



        // densityDpi comes from the context's resources, not from the window metrics above, e.g.
        // dip=480.
        String density = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
        if(density!=null)
        {
            dData.dip = String.format("dip=%s", density);
        }
        else
        {
            dData.dip = String.format("dip=%s","0");
        }

        try
        {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String strTcnSt = getTcnSt(telManager);
            if(strTcnSt!=null)
            {
                // %S formats the code in upper case; getTcnSt's codes are already capitals, and an
                // unknown operator name gives tcn=0.
                dData.strTcn = String.format("tcn=%S", strTcnSt);
            }
            else
            {
                dData.strTcn = String.format("tcn=%s","0");
            }
        }
        catch(Exception e)
        {
            dData.strTcn = String.format("tcn=%s","0");

        }

        try
        {
            // Build.VERSION.RELEASE is the user-visible version string, e.g. osVer=9.
            String strRelease = android.os.Build.VERSION.RELEASE;
            if(strRelease!=null)
            {
                dData.osVer = String.format("osVer=%s", strRelease);//作業系統版本
            }
            else
            {
                dData.osVer = String.format("osVer=%s", "0");//作業系統版本
            }
        }
        catch(Exception e)
        {
            dData.osVer = String.format("osVer=%s", "0");//作業系統版本
        }

        return  dData;
    }


    /**
     * Starts the advertising ID lookup on a background thread and returns at once, so the returned
     * value is whatever strAndid held before this call (null on first use). The new id appears in
     * strAndid only after onPostExecute runs on the main thread.
     */
    public String getAndid(final Context context) {

        AsyncTask<Void, Void, String> AsyncGetAndid = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String  doInBackground(Void... params) {

                AdvertisingIdClient.Info adInfo = null;
                try {
                    // getAdvertisingIdInfo blocks on Play services and may not run on the main
                    // thread, which is why it sits in doInBackground. Each caught failure leaves
                    // adInfo null.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String id = null;

                try {
                    // When adInfo is still null, the NullPointerException is caught and the task
                    // reports null.
                    id = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                return id;
            }

            @Override
            protected void onPostExecute(String id){
                strAndid = id;
                // Log.d rejects a null message, which the id is whenever the lookup failed.
                Log.d("strAndid", String.valueOf(strAndid));
            }


        };
        AsyncGetAndid.execute();
        return strAndid;

    }

    /**
     * Returns the type name of a connected network. Gives an empty string when none is connected,
     * and "wifi" when any step throws.
     */
    public String getNetWork(Context context)
    {
        String strNt="";

        try
        {
            ConnectivityManager cm =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getAllNetworks exists from Lollipop on; older versions enumerate NetworkInfo through
            // getAllNetworkInfo instead.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = cm.getAllNetworks();

                for(Network mNetwork : networks)
                {
                    NetworkInfo networkInfo = cm.getNetworkInfo(mNetwork);
                    // Later connected entries overwrite earlier ones, so with several connected
                    // networks the last in the array decides, e.g. WIFI then MOBILE gives
                    // "MOBILE". A null NetworkInfo here throws and ends in the "wifi" fallback.
                    if (networkInfo.getState().equals(
                            NetworkInfo.State.CONNECTED)) {
                        strNt = networkInfo.getTypeName();
                    }
                }
            } else {
                if (cm != null) {

                    NetworkInfo[] info = cm.getAllNetworkInfo();
                    if (info != null) {
                        for (int i = 0; i < info.length; i++) {

                            if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                                strNt = info[i].getTypeName();
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            strNt = "wifi";
        }

        return strNt;
    }


    /**
     * Maps the network operator's display name to a short carrier code by exact string match.
     * Names outside the list, including differently spelled ones, give "0", and two different
     * names share the TCC code. A null operator name throws NullPointerException, which
     * getConnectionPara catches as tcn=0.
     */
    public String getTcnSt(TelephonyManager telephonyManager)
    {
        String strTcn="0";
        String strTcnSt = telephonyManager.getNetworkOperatorName();
        if(strTcnSt.equals("遠傳電信"))
        {
            strTcn ="FET";
        }
        else if(strTcnSt.equals("台灣大哥大"))
        {
            strTcn = "TCC";
        }
        else if(strTcnSt.equals("中華電信"))
        {
            strTcn = "CHT";
        }
        else if(strTcnSt.equals("亞太電信"))
        {
            strTcn = "APBW";
        }
        else if(strTcnSt.equals("威寶電信"))
        {
            strTcn = "VIBO";
        }
        else if(strTcnSt.equals("TW Mobile"))
        {
            strTcn = "TCC";
        }
        return strTcn;
    }


    public String getBrandId()
    {

        String strId;

        String Manufacturer = Build.BRAND ;

        // Upper-casing first makes the comparisons case-insensitive, so a BRAND in any case
        // matches its upper-case entry.
        Manufacturer = Manufacturer.toUpperCase();

        if(Manufacturer.equals("HTC"))
        {

            strId = "2";

        }
        else if(Manufacturer.equals("SAMSUNG"))
        {

            strId = "3";


        }
        else if(Manufacturer.equals("SONY"))
        {

            strId = "4";

        }
        else if(Manufacturer.equals("ASUS"))
        {

            strId = "5";

        }
        else if(Manufacturer.equals("LG"))
        {

            strId = "6";

        }
        else if(Manufacturer.equals("HUAWEI"))
        {

            strId = "7";

        }
        else if(Manufacturer.equals("MI"))
        {

            strId = "8";

        }
        else if(Manufacturer.equals("INFOCUS"))
        {

            strId = "9";

        }
        else if(Manufacturer.equals("OPPO"))
        {

            strId = "10";

        }
        else if(Manufacturer.equals("NOKIA"))
        {

            strId = "11";

        }
        else if(Manufacturer.equals("MOTOROLA"))
        {

            strId = "12";

        }
        else if(Manufacturer.equals("NEXUS"))
        {

            strId = "13";

        }
        else
        {

            // Any brand not listed, including an empty one, gets code 0.
            strId = "0";

        }

        return strId;

    }

}
