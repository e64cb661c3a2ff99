/*
 * Gathers device, network, location and carrier details and formats each as a "key=value" text
 * fragment. getConnectionPara is the main path: it fills one DeviceDo field per section, calling
 * getBrandId and getTcnSt for the brand and carrier codes. Most sections sit in their own
 * try/catch, so a failing service or missing permission only swaps that field for its fallback.
 * getAndid and getNetWork stand apart; getAndid shares the strAndid field with its background
 * task, so a value appears only after an earlier call has finished.
 */
package com.velvozo.ad;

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
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.List;

public class DeviceInfo {

    /**
     * Holder for one snapshot; each String field already carries its key prefix (for example
     * "w=1080"). It is a non-static inner class, so it can only be created through a DeviceInfo
     * instance.
     */
    public class DeviceDo {
        public String lat, lng;
        public String anID;
        public String osID;
        public String appID;
        public String net;
        public String ipsID;
        public String deviceID;
        public String adID;
        public String versionNum;
        public String deviceBrand;
        public String screenWidth, screenHigh;
        public String dip;
        public String strTcn;
        public String nt;
        public String osVer;
        public Boolean isNetWork;
        public Boolean isNetWork1;


    }

    /**
     * Builds and returns a fresh DeviceDo on each call; it reads system services directly and
     * keeps no state between calls.
     */
    public DeviceDo getConnectionPara(Context context) {

        DeviceDo deviceDo=new DeviceDo();

        //取得經緯度
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Providers are tried in the order returned; only enabled ones are asked for a cached
            // fix, and the first non-null fix ends the loop. If no provider is enabled, lat and
            // lng stay null.
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Only the cached last fix is read, so no new location request is made; a
                    // SecurityException here falls to the catch and gives "lat=0" and "lng=0".
                    Location NowLocation = locationManager.getLastKnownLocation(provider);
                    if (NowLocation != null) {
                        if (String.valueOf(NowLocation.getLatitude()) != null && String.valueOf(NowLocation.getLongitude()) != null) {
                            deviceDo.lat =(String.format("lat=%s", String.valueOf(NowLocation.getLatitude())));
                            deviceDo.lng =(String.format("lng=%s", String.valueOf(NowLocation.getLongitude())));
                            break;
                        } else {
                            deviceDo.lat = (String.format("lat=%s", String.valueOf(0)));
                            deviceDo.lng = (String.format("lng=%s", String.valueOf(0)));
                        }
                    } else {
                        deviceDo.lat =(String.format("lat=%s", String.valueOf(0)));
                        deviceDo.lng =(String.format("lng=%s", String.valueOf(0)));
                    }
                }
            }

        } catch (Exception ex) {
            deviceDo.lat =(String.format("lat=%s", String.valueOf(0)));
            deviceDo.lng =(String.format("lng=%s", String.valueOf(0)));
        }

        //anid
        try {
            // Any exception, such as a missing phone-state permission, is caught below and
            // reported as "anid=0".
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getDeviceId() != null) {
                deviceDo.anID =(String.format("anid=%s", tm.getDeviceId()));
            } else {
                deviceDo.anID =(String.format("anid=%s", "0"));
            }


        } catch (Exception ex) {
            deviceDo.anID =(String.format("anid=%s", "0"));
        }

        //是否連線wifi,網路種類
        try {

            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Types 0 and 1 are ConnectivityManager.TYPE_MOBILE and TYPE_WIFI. Mobile is checked
            // first, so a device with both up reports "n=3", and only wifi alone gives "n=2". With
            // neither up it also reports "n=3".
            // A device without a mobile (or wifi) radio has no info for that type.
            NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();
            NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wifi = wifiInfo == null ? NetworkInfo.State.UNKNOWN : wifiInfo.getState();
            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                deviceDo.net =(String.format("n=%s", "3"));

            } else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
               deviceDo.net =(String.format("n=%s", "2"));

            } else {
                deviceDo.net =(String.format("n=%s", "3"));
            }

            // isNetWork reflects the active default network, separately from the mobile/wifi code
            // above; if the block throws, it is left null.
            NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
                deviceDo.isNetWork = true;
            else
                deviceDo.isNetWork = false;

        } catch (Exception ex) {
            deviceDo.net =(String.format("n=%s", "3"));
        }

        //appid
        if (context.getPackageName() != null) {
            // The package name identifies the host app, for example "appid=com.example.app".
            deviceDo.appID =(String.format("appid=%s", context.getPackageName()));
        } else {
           deviceDo.appID =(String.format("appid=%s", "0"));
        }

        //os

        deviceDo.osID =(String.format("o=%s", "6"));

        //d
        deviceDo.deviceID =(String.format("d=%s", "2"));

        //ips
        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSimOperator gives the SIM's MCC+MNC digits; with no SIM it can be empty, giving
            // just "i=".
            String networkOperator = tel.getSimOperator();
            if (networkOperator != null) {
                deviceDo.ipsID =(String.format("i=%s", networkOperator));
            } else {
                deviceDo.ipsID =(String.format("i=%s", ""));
            }

        } catch (Exception ex) {
            deviceDo.ipsID =(String.format("i=%s", ""));
        }

        //api版本
        deviceDo.versionNum =(String.format("v=%s", "2.0.1"));

        //brand
        String brandId = getBrandId();
        if (brandId != null) {
            deviceDo.deviceBrand =(String.format("dn=%s", brandId));
        } else {
            deviceDo.deviceBrand =(String.format("dn=%s", "0"));
        }

        //screenWidth , screenHigh
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Metrics of the default display in its current orientation, so a 1080x1920 portrait
        // screen gives "w=1080" and "h=1920", and rotating swaps them.
        windowManager.getDefaultDisplay().getMetrics(dm);
        if (String.valueOf(dm.widthPixels) != null) {
            deviceDo.screenWidth =(String.format("w=%s", String.valueOf(dm.widthPixels)));
        } else {
            deviceDo.screenWidth =(String.format("w=%s", "0"));
        }
        if (String.valueOf(dm.heightPixels) != null) {
            deviceDo.screenHigh =(String.format("h=%s", String.valueOf(dm.heightPixels)));
        } else {
            deviceDo.screenHigh =(String.format("h=%s", "0"));
        }
        //dip
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // densityDpi is the screen density bucket, for example 480 gives "dip=480".
        int densityDpi = displayMetrics.densityDpi;
        String dpi = String.valueOf(densityDpi);
        if (dpi != null) {
            deviceDo.dip =(String.format("dip=%s", dpi));
        } else {
            deviceDo.dip =(String.format("dip=%s", "0"));
        }

        //TCN
        try {
            // The operator-name lookup lives in getTcnSt; an exception from either call gives
            // "tcn=0".
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String strTcn = getTcnSt(tm);
            if (strTcn != null) {
                deviceDo.strTcn =(String.format("tcn=%S", strTcn));
            } else {
                deviceDo.strTcn =(String.format("tcn=%s", "0"));
            }

        } catch (Exception ex) {
            deviceDo.strTcn =(String.format("tcn=%s", "0"));
        }

        //osVer
        try {
            String osVer = android.os.Build.VERSION.RELEASE;
            if (osVer != null) {
                deviceDo.osVer =(String.format("osVer=%s", osVer));
            } else {
                deviceDo.osVer =(String.format("osVer=%s", "0"));
            }

        } catch (Exception ex) {
            deviceDo.osVer =(String.format("osVer=%s", "0"));
        }


        return deviceDo;


    }
    /**
     * Written only by onPostExecute on the main thread; null until the first lookup completes, and
     * overwritten by every later one, including with null when a lookup fails.
     */
    String strAndid;

    // Starts an async lookup of the advertising id; returns the value from a previous lookup
    public String getAndid(final Context context) {
        // doInBackground runs on a worker thread because the advertising-id call blocks;
        // onPostExecute then runs on the main thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                AdvertisingIdClient.Info info=null;
                try {
                    // On any of the three caught exceptions info stays null, and the getId call
                    // below then throws a NullPointerException that is caught, so the task yields
                    // null.
                    info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String andid=null;
                try {
                     andid = info.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return andid;
            }

            @Override
            protected void onPostExecute(String s) {
                strAndid=s;
                Log.d("strAndid",String.valueOf(strAndid));
            }
        };

        task.execute();
        // task.execute only queues the work, so this returns the field as it stood before this
        // lookup: null on the first call, and the previous result afterwards.
        return strAndid;
    }


    /**
     * Returns the type name of a connected network, for example "WIFI" or "MOBILE", "" when none
     * is connected, and "wifi" when an exception occurs.
     */
    public String getNetWork(Context context) {
        String strNt = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            //API 大于5.0时的写法
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = connectivityManager.getAllNetworks();
                NetworkInfo mNetworkInfo;
                // Every network is checked and a later connected one overwrites an earlier match,
                // so with both wifi and mobile connected the result depends on the order
                // getAllNetworks returns.
                for (Network mNetwork : networks) {
                    mNetworkInfo = connectivityManager.getNetworkInfo(mNetwork);
                    if (mNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        strNt = mNetworkInfo.getTypeName();

                    }
                }
            } else {
                //API 小于5.0时的写法
                if (connectivityManager != null) {
                    // Pre-Lollipop path uses the older per-type list; as above, the last connected
                    // entry wins.
                    NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
                    if (info != null) {
                        for (NetworkInfo anInfo : info) {
                            if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                                strNt = anInfo.getTypeName();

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
     * Matches the network operator's display name exactly against six fixed names and returns a
     * short code; two of the names share the code "TCC". Any other name, or a different spelling,
     * gives "0".
     */
    public String getTcnSt(TelephonyManager tm) {
        String strTcnSt = tm.getNetworkOperatorName();
        if (strTcnSt.equals("遠傳電信")) {
            return "FET";
        } else if (strTcnSt.equals("台灣大哥大")) {
            return "TCC";
        } else if (strTcnSt.equals("中華電信")) {
            return "CHT";
        } else if (strTcnSt.equals("亞太電信")) {
            return "APBW";
        } else if (strTcnSt.equals("威寶電信")) {
            return "VIBO";
        } else if (strTcnSt.equals("TW Mobile")) {
            return "TCC";
        } else {
            return "0";
        }

    }

    /**
     * Upper-cases Build.BRAND before comparing, so a brand reported in any letter case matches its
     * entry. Twelve brand names map to the codes "2" through "13" in the order listed; anything
     * else gives "0".
     */
    public String getBrandId() {
        String getBrand = Build.BRAND;
        getBrand = getBrand.toUpperCase();
        if (getBrand.equals("HTC")) {
            return "2";
        } else if (getBrand.equals("SAMSUNG")) {
            return "3";
        } else if (getBrand.equals("SONY")) {
            return "4";
        } else if (getBrand.equals("ASUS")) {
            return "5";
        } else if (getBrand.equals("LG")) {
            return "6";
        } else if (getBrand.equals("HUAWEI")) {
            return "7";
        } else if (getBrand.equals("MI")) {
            return "8";
        } else if (getBrand.equals("INFOCUS")) {
            return "9";
        } else if (getBrand.equals("OPPO")) {
            return "10";
        } else if (getBrand.equals("NOKIA")) {
            return "11";
        } else if (getBrand.equals("MOTOROLA")) {
            return "12";
        } else if (getBrand.equals("NEXUS")) {
            return "13";
        }
        return "0";
    }

}
