/*
 * Loads one native ad for a zone and reports what happens to it through tracking URLs and an
 * AdNativeListener. setAdID starts the chain: the advertising ID is read off the main thread, then
 * the ad request is built from it and from device parameters, the JSON reply is parsed, and only a
 * bannerType 9 item with non-empty text, image and tracking fields is accepted. On success, view
 * trackers and third-party trackers are sent and the listener receives this object. The host app
 * then reads the getters, shows the cover image and registers its views, whose clicks send click
 * trackers and open the ad's link. The advertising ID, zone, parsed result and collected click
 * URLs live in fields that all of these steps share.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdNativeListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class CFNativeAd {

    private static final String TAG = "CFNativeAd";

    private String zone;
    public Context context = null;
    public boolean outputDebugInfo;
    /**
     * Last parsed server reply. The active-view log, the data-platform URLs and the third-party
     * step read rdo.item, so they run only after setAd has stored it.
     */
    private WebServiceDO.ResultDO rdo = null;
    /**
     * Filled by the third-party response and replayed on every click. It is never cleared, so
     * loading again on the same instance adds to the URLs already held.
     */
    private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();
    /**
     * Advertising ID, or null when it could not be read. Request and tracking URLs embed it as is,
     * so a null shows up as the text "null" there.
     */
    String Andid;
    private String adTitle;
    private String adContent;
    private String advertiser;
    private String adButtonText;
    private String adCoverImage;
    /**
     * Impression tracker URL from the ad item, sent unchanged as tracking type 3.
     */
    private String adImpTarck;
    /**
     * Click target opened by registered views. It is filled from the item's bannerUrl field.
     */
    private String adClickTarck;
    /**
     * The item's p value. It goes into error reports and, with ':' turned into ',', into the view
     * and click receiver URLs.
     */
    private String dmpInfo;
    private AdNativeListener mAdNativeListener;

    public CFNativeAd(Context context) {
        this.context = context;
        outputDebugInfo = false;
    }

    /**
     * Starts a new load for this zone; results arrive later on the listener. Each call builds a
     * new AsyncTask, because a task instance can be executed only once.
     */
    public void setAdID(String zoneID) {
        this.zone = zoneID;
        getWebAd();
    }

    private void getWebAd() {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {


            // AdvertisingIdClient must not be called on the main thread, which is why the lookup
            // runs here. Any failure leaves idInfo null.
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String advertId = null;
                try {
                    // With idInfo null, getId throws and is caught here, so advertId stays null
                    // and the request still goes ahead.
                    advertId = idInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                return advertId;
            }

            // Runs on the main thread, so Andid is set before requestAd reads it.
            @Override
            protected void onPostExecute(String advertId) {
                Andid = advertId;
                requestAd();
            }
        };

        task.execute();

    }


    /**
     * Builds the query suffix that follows z=<zone>, starting with '&'. For example, a null Andid
     * gives "&adid=0&" followed by the lat, lng and other device fields. Each DeviceInfo field is
     * inserted verbatim between ampersands, so each has to carry its own key. strTcn comes last
     * even though it is read fourth.
     */
    private String getConnParameter(Context context) {
        String adID;
        if (Andid == null) {
            adID = String.format("adid=%s", "0");
        } else {
            adID = String.format("adid=%s", Andid);
        }
        DeviceInfo di = new DeviceInfo();
        String lat = di.getConnectionPara(context).lat;
        String lng = di.getConnectionPara(context).lng;
        String anID = di.getConnectionPara(context).anID;
        String strTcn = di.getConnectionPara(context).strTcn;
        String net = di.getConnectionPara(context).net;
        String appID = di.getConnectionPara(context).appID;
        String osID = di.getConnectionPara(context).osID;
        String deviceID = di.getConnectionPara(context).deviceID;
        String ipsID = di.getConnectionPara(context).ipsID;
        String versionNum = di.getConnectionPara(context).versionNum;
        String deviceBrand = di.getConnectionPara(context).deviceBrand;
        String screenWidth = di.getConnectionPara(context).screenWidth;
        String screenHigh = di.getConnectionPara(context).screenHigh;
        String dip = di.getConnectionPara(context).dip;
        return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adID, lat, lng, anID, net, appID, osID, deviceID, ipsID, versionNum, deviceBrand, screenWidth, screenHigh, dip, strTcn);
    }

    /**
     * Sends the ad request and routes its outcome. "error" or "error1" replies and request errors
     * each send a type 5 error report and call onNativeAdOnFailed. Any other reply is parsed and
     * handed to setAd.
     */
    private void requestAd() {
        AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(context);
        admanage.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(String requestResult) {
                if (requestResult.equals("error") || requestResult.equals("error1")) {
                    // The error report uses p=0 because no ad data exists yet. errorType 1 is also
                    // used when parsing fails in setAd.
                    String errorURL = MessageFormat.format("https://t.doublemax.net/e?p={0}&errorType={1}", "0", "1");
                    setFeebackTrack(5, errorURL);
                    if (mAdNativeListener != null) {
                        mAdNativeListener.onNativeAdOnFailed();
                    }
                    return;
                }

                setAd(AdManage.parserAd(requestResult));

            }

            @Override
            public void getOnRequestErrorURL(String url) {
                setFeebackTrack(5, url);
                if (mAdNativeListener != null) {
                    mAdNativeListener.onNativeAdOnFailed();
                }
            }
        });
        admanage.setZoneId(String.valueOf(this.zone));
        admanage.setAdid(String.valueOf(Andid));
        String para = getConnParameter(context);
        String requestUrl = "https://ad.doublemax.net/adserver/app.json?z=" + String.valueOf(this.zone) + para;


        if (requestUrl.length() != 0 && requestUrl.length() >= 1) {
            admanage.execute(requestUrl);
        }

    }

    /**
     * Accepts only a non-null parse result with result other than "0" and bannerType 9. Every
     * other case fails through the listener, and only the null case also sends an error report.
     */
    private void setAd(WebServiceDO.ResultDO parseResult) {
        if (parseResult != null) {

            rdo = parseResult;
            if (outputDebugInfo) {
                // Prints the raw JSON kept in a static field of AdManage, so it shows the most
                // recent reply from any request.
                Log.d(TAG, AdManage.webserviceConnect.jsonValue);
            }
            if (rdo.result.equals("0")) {
                if (mAdNativeListener != null) {
                    mAdNativeListener.onNativeAdOnFailed();
                }
                return;
            }
            switch (rdo.item.bannerType) {
                case 9:
                    setNativeAD(rdo.item);
                    break;
                default:
                    if (mAdNativeListener != null) {
                        mAdNativeListener.onNativeAdOnFailed();
                    }
                    return;
            }
        } else {
            String errorURL = MessageFormat.format("https://t.doublemax.net/e?p={0}&errorType={1}", "0", "1");
            setFeebackTrack(5, errorURL);
            if (mAdNativeListener != null) {
                mAdNativeListener.onNativeAdOnFailed();
            }
        }
    }


    /**
     * Copies the item into the fields the getters and click handler read, then validates them.
     */
    private void setNativeAD(WebServiceDO.ItemDO item) {
        adTitle = item.tilte;
        adContent = item.body;
        advertiser = item.advertiser;
        adButtonText = item.buttonText;
        adCoverImage = item.imagURL;
        adImpTarck = item.impTarck;
        adClickTarck = item.bannerUrl;
        dmpInfo = item.p;
        checkNativeWithData();
    }

    /**
     * Rejects the ad when any of the seven fields is an empty string and reports errorType 2 with
     * the ad's p value. A null field does not fail this check. On success, all trackers are
     * started before onNativeAdResult, so impressions are sent even if the host never shows the
     * ad.
     */
    private void checkNativeWithData() {
        if ("".equals(adTitle) || "".equals(adContent) || "".equals(advertiser) || "".equals(adButtonText) || "".equals(adCoverImage) || "".equals(adImpTarck) || "".equals(adClickTarck)) {
            String errorURL = MessageFormat.format("https://t.doublemax.net/e?p={0}&errorType={1}", dmpInfo, "2");
            setFeebackTrack(5, errorURL);
            if (mAdNativeListener != null) {
                mAdNativeListener.onNativeAdOnFailed();
            }
        } else {
            setFeebackTrack(1, "");
            setFeebackTrack(3, "");
            velvozoDMP_URL(1);
            setActiveViewLog();
            setThirdPartyTrackUrl();
            if (mAdNativeListener != null) {
                mAdNativeListener.onNativeAdResult(this);
            }
        }
    }




    /**
     * A lower-cased URL containing ".gif" anywhere goes to Ion, which loads into the ImageView
     * itself. Every other URL is decoded as a single Bitmap by downloadImage.
     */
    public void downloadAndDisplayImage(final String coverImg,ImageView imageView) {

        if (coverImg.toLowerCase().contains(".gif")) {

            Ion.with(imageView).load(coverImg);

        }else{

            downloadImage(coverImg, imageView);

        }

    }

    /**
     * The download runs in the background and the ImageView is set on the main thread. A null
     * result, from an empty URL, an IO error or undecodable data, leaves the view unchanged.
     */
    public  void downloadImage(final String coverImg, final ImageView imageView) {

        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                if (coverImg.length() != 0 && coverImg.length() >= 1) {
                    return getBitmapFromURL(coverImg);
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }

                imageView.setImageBitmap(bitmap);

            }
        };
        task.execute();
    }

    /**
     * Returns null on IOException. BitmapFactory.decodeStream returns null when the bytes are not
     * an image.
     */
    private static Bitmap getBitmapFromURL(String imageUrl) {

        try {
            if (imageUrl.length() != 0 && imageUrl.length() >= 1) {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } else {
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }



    /**
     * Call this after onNativeAdResult, since the click handler reads adClickTarck. Each view gets
     * its own listener, and every click sends the click trackers again.
     */
    public void registerViewForInteraction(List<View> list) {


        for (int i = 0; i < list.size(); i++) {


            list.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adClickTarck));
                    // The context may not be an Activity, and starting an activity from a
                    // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Click tracking is sent before the link opens. Third-party click URLs go out
                    // only if their response has already filled clickTrackUrlArray.
                    setAdClick();
                    context.startActivity(intent);
                    if (mAdNativeListener != null) {
                        mAdNativeListener.onNativeAdClick();
                    }
                }
            });

        }

    }

    /**
     * Sends one tracking URL tagged with the advertising ID and zone. Empty URLs are skipped,
     * which is how unmatched third-party hosts end up not being sent.
     */
    private void onTrackurl(String url) {
        AdManage.feebackURL feeback = new AdManage.feebackURL();
        feeback.setAdid(Andid);
        feeback.setZoneId(String.valueOf(this.zone));
        if (url.length() != 0 && url.length() >= 1) {
            feeback.execute(url);
        }
    }

    /**
     * Picks the URL by type: 1 is the view receiver, 2 the click receiver, 3 the impression
     * tracker, 4 the active-view log built from rdo.item.p, and 5 appends zone, anid, appID, SDK
     * version and osVer to the given error URL. Any other type sends url as is. Types 1 and 2 read
     * dmpInfo, so they need a parsed ad.
     */
    private void setFeebackTrack(int type, String url) {
        DeviceInfo deviceInfo = new DeviceInfo();
        String strOSVersion = android.os.Build.VERSION.RELEASE;
        String strBrand = Build.BRAND;
        String sendTrack;

        if (type == 1) {
            // The gl argument is fixed at "0,0" here, unlike velvozoDMP_URL, which sends real
            // coordinates.
            sendTrack = MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", dmpInfo.replace(":", ","), Andid, "0,0", strBrand, strOSVersion, deviceInfo.getNetWork(context), deviceInfo.getConnectionPara(context).strTcn);
        } else if (type == 2) {
            sendTrack = MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", dmpInfo.replace(":", ","), Andid, "0,0", strBrand, strOSVersion, deviceInfo.getNetWork(context), deviceInfo.getConnectionPara(context).strTcn);
        } else if (type == 3) {
            sendTrack = adImpTarck;
        } else if (type == 4) {
            sendTrack = MessageFormat.format("https://ad.doublemax.net/adserver/av?p={0}&type=1", rdo.item.p);
        } else if (type == 5) {
            sendTrack = url + "&z=" + zone + "&anid=" + Andid + "&" + deviceInfo.getConnectionPara(context).appID
                    + "&sdk=" + "2.0.1" + "&" + deviceInfo.getConnectionPara(context).osVer;
        } else {
            sendTrack = url;
        }
        onTrackurl(sendTrack);
    }

    /**
     * Sends the data-platform click receiver URL, the SDK click URL and every stored third-party
     * click URL.
     */
    private void setAdClick() {
        setFeebackTrack(2, "");
        velvozoDMP_URL(2);
        setThirdPatryClickTrackUrl();
    }

    private void setActiveViewLog() {
        // Sends the active-view log one second after the ad was shown
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setFeebackTrack(4, "");
            }
        };
        // The Handler uses the calling thread's Looper, so the log runs on that thread one second
        // later.
        handler.postDelayed(runnable, 1 * 1000);
    }

    /**
     * Type 1 sends the impression form and any other value sends the click form; both share the
     * same parameter string.
     */
    private void velvozoDMP_URL(int type) {
        DeviceInfo di = new DeviceInfo();
        String dmpType = "&DMP_TYPE=APP";
        String pInfo = "&p=" + rdo.item.p.replace(":", ",");
        String adid = "&adid=" + Andid;
        // Drops the first four characters of each latitude and longitude string before joining
        // them with a comma.
        String gl = "&gl=" + di.getConnectionPara(context).lat.substring(4) + "," + di.getConnectionPara(context).lng.substring(4);
        String os = "&os=Android";
        String appid = "&" + di.getConnectionPara(context).appID;
        String sdk = "&sdk=2.0.1";
        String brand = "&brand=" + Build.BRAND;
        String release = "&release=" + android.os.Build.VERSION.RELEASE;
        String nt = "&nt=" + di.getNetWork(context);
        String tcn = "&" + di.getConnectionPara(context).strTcn;
        String combination = String.format("%s%s%s%s%s%s%s%s%s%s%s", dmpType, pInfo, adid, gl, os, appid, sdk, brand, release, nt, tcn);

        if (type == 1) {
            String impUrl = "https://t.doublemax.net/dmp/sdk?track_type=imp" + combination;
            onTrackurl(impUrl);
        } else {
            String clickUrl = "https://t.doublemax.net/dmp/sdk?track_type=click" + combination;
            onTrackurl(clickUrl);
        }
    }

    /**
     * Builds the query suffix added to matching third-party impression URLs. With a null Andid on
     * a phone it gives
     * "&c7=osgrp,ANDROID&c8=devgrp,PHN&c9=devid,<ANDROID_ID>&c10=plt,MBL&c12=apv,2.0.1&c14=osver,<release>&uoo=1&r=<seconds>".
     * With an advertising ID present, c9 uses that ID and uoo is 0.
     */
    private String nielsenParameter() {
        String c7 = "&c7=osgrp,ANDROID";
        Boolean isTablet = AdManage.isTabletDevice(context);
        String c8;
        if (isTablet) {
            c8 = "&c8=devgrp,TAB";
        } else {
            c8 = "&c8=devgrp,PHN";
        }

        String c9;
        String uoo;
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (Andid == null) {
            c9 = "&c9=devid," + android_id;
            uoo = "&uoo=1";
        } else {
            c9 = "&c9=devid," + Andid;
            uoo = "&uoo=0";
        }
        String c10 = "&c10=plt,MBL";
        String c12 = "&c12=apv,2.0.1";
        String c14 = "&c14=osver," + android.os.Build.VERSION.RELEASE;
        // r is the current Unix time in whole seconds.
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();
        String r = "&r=" + ts;
        return String.format("%s%s%s%s%s%s%s%s", c7, c8, c9, c10, c12, c14, uoo, r);

    }

    /**
     * Runs only when the item's thirdPartyTrack is "1". One response is parsed twice: impression
     * URLs are sent at once and click URLs are stored for later clicks. Request errors are
     * ignored.
     */
    private void setThirdPartyTrackUrl() {
        AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(context);
        admanage.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(String requestResult) {
                getThirdPartyImp(AdManage.parserThirdParty(requestResult));
                getThirdPartyClick(AdManage.parserThirdParty(requestResult));
            }

            @Override
            public void getOnRequestErrorURL(String url) {

            }
        });

        if (rdo.item.thirdPartyTrack.equals("1")) {
            String tUrl = rdo.item.thirdPartyTrackUrl;
            if (tUrl.length() != 0 && tUrl.length() >= 1) {
                admanage.execute(tUrl);
            }
        }
    }

    /**
     * A null parse result sends nothing. Empty entries are skipped before any URL is built.
     */
    private void getThirdPartyImp(WebServiceDO.thirdPartyItem parseResult) {
        WebServiceDO.thirdPartyItem tpItem;
        if (parseResult != null) {

            tpItem = parseResult;
            for (int i = 0; i < tpItem.imp.size(); i++) {
                if (tpItem.imp.get(i).length() != 0 && tpItem.imp.get(i).length() >= 1) {
                    String url = tpItem.imp.get(i);
                    String sendTrack = "";
                    int searchBeginIndex = url.indexOf(".imrworldwide.com");
                    // Query parameters are appended only for the two listed host prefixes on that
                    // domain, and other hosts there are not sent. URLs on other domains are sent
                    // unchanged.
                    if (searchBeginIndex != -1) {
                        if (url.substring(0, searchBeginIndex).equals("https://secure-cert")) {
                            sendTrack = url + nielsenParameter();
                        } else if (url.substring(0, searchBeginIndex).equals("https://secure-gl")) {
                            sendTrack = url + nielsenParameter();
                        }
                    } else {
                        sendTrack = url;
                    }
                    onTrackurl(sendTrack);

                }
            }
        }
    }

    /**
     * Appends every non-empty click URL, keeping duplicates, for setThirdPatryClickTrackUrl to
     * send.
     */
    private void getThirdPartyClick(WebServiceDO.thirdPartyItem parseResult) {
        WebServiceDO.thirdPartyItem tpItem;
        if (parseResult != null) {
            tpItem = parseResult;
            for (int i = 0; i < tpItem.click.size(); i++) {
                if (tpItem.click.get(i).length() != 0 && tpItem.click.get(i).length() >= 1) {
                    String url = tpItem.click.get(i);
                    clickTrackUrlArray.add(url);
                }
            }
        }
    }

    private void setThirdPatryClickTrackUrl() {
        if (clickTrackUrlArray != null) {
            for (int i = 0; i < clickTrackUrlArray.size(); i++) {
                if (clickTrackUrlArray.get(i).length() != 0 && clickTrackUrlArray.get(i).length() >= 1) {
                    onTrackurl(clickTrackUrlArray.get(i));
                }
            }
        }
    }

    public String getAdTitle() {
        return adTitle;
    }
    public String getAdContent() {
        return adContent;
    }
    public String getAdvertiser() {
        return advertiser;
    }
    public String getAdButtonText() {
        return adButtonText;
    }
    public String getAdCoverImage() {
        return adCoverImage;
    }

    /**
     * Results arrive only through this listener, which is read when each callback fires, so it has
     * to be set before the load finishes.
     */
    public void setOnNativeListener(AdNativeListener listener) {
        mAdNativeListener = listener;
    }

}
