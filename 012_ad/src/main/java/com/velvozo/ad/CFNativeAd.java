/*
 * Requests one native ad for a zone and exposes it either as a Facebook Audience Network native ad
 * or as an ad described by the server's own fields. setAdID starts the chain: getWebAd reads the
 * advertising ID in the background, stores it in Andid and signals handler. handler builds the
 * request URL with getConnParameter and runs WebServiceConnect, which hands the parsed reply to
 * GetAdHandler. GetAdHandler branches on bannerType. The chosen path fills its own fields, sends
 * impression reports and calls the listener. Set the listener before setAdID, since every callback
 * is skipped while it is null.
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
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvozo.ad.Listener.AdNativeListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * One instance serves one request at a time; a later setAdID overwrites the fields of whichever ad
 * type arrives, and the other type's fields keep their earlier values, null on first use.
 */
public class CFNativeAd {
    private static final String TAG = "CFNativeAd";
    /**
     * When true, each ad reply logs the raw JSON held in WebServiceConnect.jsonValue.
     */
    public boolean outputDebugInfo;
    public Context context;
    /**
     * Zone ID from setAdID, sent as the z query value.
     */
    private String zone;
    /**
     * Created only for bannerType 8; setFBClick, setMediaview and getFBAdChoicesView use it, so
     * they expect a Facebook ad to have been created first.
     */
    private NativeAd fbnativeAd;
    /**原生廣告內容*/
    private String adTitle;
    private String adContent;
    private String advertiser;
    private String adButtonText;
    private String adCoverImage;
    /**曝光追蹤網址*/
    private String adImpTarck;
    /**廣告點擊網址*/
    private String adClickTarck;
    /**
     * Info string from the item's p field; its colons become commas before it goes into the
     * impression and click report URLs.
     */
    private String P;
    /**facebook 原生廣告內容*/
    private String fb_AdTitle;
    private String fb_AdSubtitle;
    private String fb_AdBody;
    private String fb_AdRawBody;
    private String fb_AdCallToAction;
    private String fb_AdSocialContext;
    private String fb_AdChoicesLinkUrl;
    private String fb_AdIconUrl;
    private String fb_AdCoverImageUrl;
    private String fb_AdChoicesIconUrl;
    private String fb_PlacementId;
    private String fb_Id;
    /**facebook 原生廣告View*/
    private LinearLayout fbView;
    /**設定接收廣告關聯之SDKListener*/
    private AdNativeListener mAdNativeListener;
    /**
     * 設定系統關聯之SDKListener
     **/
    public void setOnNativeListener(AdNativeListener listener) {
        mAdNativeListener = listener;
    }

    /**
     * Only stores the context; no request is made until setAdID.
     */
    public CFNativeAd(Context context) {
        this.context = context;
        outputDebugInfo = false;
    }
    /**
     * 設定廣告參數
     *
     * @param zoneID
     * 專案唯一識別ID
     */
    public void setAdID(String zoneID) {
        zone = zoneID;
        // Starts the asynchronous chain right away: advertising ID lookup, then the ad request,
        // then GetAdHandler.
        getWebAd();
    }




    /**
     * Bound to the thread that created this object; getWebAd's onPostExecute posts here after
     * Andid is set, and the message contents are not read.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String para = getConnParameter(context);
            // GetAdHandler receives the parsed ResultDO when the request finishes.
            WebServiceConnect wsc = new WebServiceConnect(context,GetAdHandler);
            WebServiceDO.WebServiceFuncDO wscWSFuncDO = (new WebServiceDO()). new WebServiceFuncDO();
            wscWSFuncDO.FuncName = "";
            wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserAd;
            // getConnParameter's result starts with &, so it joins straight onto the zone, giving
            // z=<zone>&adid=...&... .
            wscWSFuncDO.WebServiceUrl = "https://ad.adserver.example/adserver/app.json?z=" + zone+ para;
            // Empty parameter list; all data travels in the query string.
            wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
            wsc.execute(wscWSFuncDO);
        }
    };


    /**
     * Advertising ID; null until getWebAd finishes, and still null when it could not be read.
     */
    String Andid;
    /**
     * Joins fifteen parts with a leading & before each, adid first and strTcn last although strTcn
     * is read fifth. A null Andid becomes adid=0; the other fourteen parts are inserted exactly as
     * DeviceInfo returns them.
     */
    private String getConnParameter(Context context) {
        String adID;
        if(Andid==null){
            adID = String.format("adid=%s", "0");
        }else {
            adID = String.format("adid=%s", Andid);
        }
        // getConnectionPara is called once for each value read below, always with the same
        // context.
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
        String  versionNum = di.getConnectionPara(context).versionNum;
        String deviceBrand = di.getConnectionPara(context).deviceBrand;
        String screenWidth = di.getConnectionPara(context).screenWidth;
        String screenHigh = di.getConnectionPara(context).screenHigh;
        String dip = di.getConnectionPara(context).dip;

        return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adID, lat, lng,
                anID, net, appID,osID, deviceID, ipsID, versionNum, deviceBrand, screenWidth, screenHigh, dip, strTcn);
    }

    /**
     * Reads the advertising ID on a background thread, since the Play services call blocks, and
     * returns it to the main thread through onPostExecute.
     */
    private void getWebAd(){
        AsyncTask<Void,Void,String> task=new AsyncTask<Void,Void,String>(){
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info idInfo = null;
                // Any of the three Play services failures only prints a stack trace and leaves
                // idInfo null; the ad request still goes ahead.
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                }catch (IOException e) {
                    e.printStackTrace();
                }
                String advertId = null;
                // A null idInfo makes getId throw NullPointerException, which is caught, so
                // advertId stays null and the request later carries adid=0.
                try{
                    advertId = idInfo.getId();
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
                return  advertId;
            }
            protected void onPostExecute(final String result) {
                Message message=Message.obtain();
                message.obj=result;
                message.what=0;
                // Andid must be set before the message is sent, because handler builds the query
                // from it.
                Andid =result;
                handler.sendMessage(message);
            }
        };
        task.execute();
    }
    /**
     * 判斷廣告回應類型
     */
    private Handler GetAdHandler = new Handler() {
        // A null message or null obj is ignored with no callback; a ResultDO with no item reports
        // onNativeAdOnFailed.
        @Override
        public void dispatchMessage(Message msg) {
            if (msg != null) {
                if (msg.obj != null) {
                    WebServiceDO.ResultDO rdo = ((WebServiceDO.ResultDO) msg.obj);
                    if (outputDebugInfo)
                        Log.d(TAG, WebServiceConnect.jsonValue);
                    if (rdo.item != null) {
                        if (fbnativeAd != null) {
                        }
                        // Any bannerType other than 8 or 9 is reported to the listener as a
                        // failure.
                        switch (rdo.item.bannerType) {
                            //FaceBook原生廣告
                            case 8:
                                setFBNative(rdo.item);
                                break;
                            //click'In 原生廣告
                            case 9:
                                setNativeAD(rdo.item);
                                break;
                            default:
                                if (mAdNativeListener!=null) {
                                    mAdNativeListener.onNativeAdOnFailed();
                                }
                                break;
                        }
                    }else {
                        if (mAdNativeListener!=null) {
                            mAdNativeListener.onNativeAdOnFailed();
                        }
                    }
                }
            }
        }
    };


    /**
     * bannerFBContent is passed to NativeAd as its placement ID. Loading is asynchronous, and the
     * fb_ fields are filled only in onAdLoaded, just before onFBNativeAdResult, so the Facebook
     * getters return null until then.
     */
    private void setFBNative(WebServiceDO.ItemDO item) {
        fbnativeAd = new NativeAd(context, item.bannerFBContent);
        fbnativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Logs under the tag error whatever outputDebugInfo says, then forwards the
                // AdError itself.
                Log.d("error",adError.getErrorMessage());
                // Ad error callback
                if (mAdNativeListener!=null) {
                    mAdNativeListener.onFBNativeError(adError);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
                fb_AdTitle = fbnativeAd.getAdTitle();
                fb_AdSubtitle = fbnativeAd.getAdSubtitle();
                fb_AdBody = fbnativeAd.getAdBody();
                fb_AdRawBody = fbnativeAd.getAdRawBody();
                fb_AdCallToAction = fbnativeAd.getAdCallToAction();
                fb_AdSocialContext = fbnativeAd.getAdSocialContext();
                fb_AdChoicesLinkUrl = fbnativeAd.getAdChoicesLinkUrl();

                fb_PlacementId = fbnativeAd.getPlacementId();
                fb_Id= fbnativeAd.getId();

                // Icon, cover and AdChoices icon are kept only as URLs; no image is fetched here.
                fb_AdIconUrl = fbnativeAd.getAdIcon().getUrl();
                fb_AdCoverImageUrl = fbnativeAd.getAdCoverImage().getUrl();
                fb_AdChoicesIconUrl = fbnativeAd.getAdChoicesIcon().getUrl();
                if (mAdNativeListener!=null) {
                    mAdNativeListener.onFBNativeAdResult(CFNativeAd.this);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                if (mAdNativeListener!=null) {
                    mAdNativeListener.onFBNativeClick();
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                if (mAdNativeListener!=null) {
                    mAdNativeListener.onFBNativeImpression();
                }
            }
        });

        // Initiate a request to load an ad.
        fbnativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    /**
     * Registers the whole view for the Facebook ad's click and impression handling; the
     * two-argument form restricts clicks to the views in list.
     */
    public void setFBClick(View view){
        fbnativeAd.registerViewForInteraction(view);
    }

    public void setFBClick(View view ,List<View> list){
        fbnativeAd.registerViewForInteraction(view,list);
    }

    /**
     * Releases only the Facebook ad; if none was created it does nothing.
     */
    public void destroy() {
        if (fbnativeAd != null) {
            fbnativeAd.destroy();
        }
    }



    public void setMediaview(MediaView mediaview){
        // Binds the Facebook ad's media to a MediaView the caller has placed in its layout.
        mediaview.setNativeAd(fbnativeAd);
    }


    public AdChoicesView getFBAdChoicesView(){
        // Builds a new AdChoicesView on every call, so each call gives a separate view to add.
        AdChoicesView adChoicesView = new AdChoicesView(context, fbnativeAd, true);
        return  adChoicesView;

    }

    /**
     * Copies the server item into the native fields, then sends the report impression (type 1) and
     * the tracker impression (type 3) before handing this object to onNativeAdResult, so both
     * impressions go out as soon as the ad data arrives.
     */
    private void setNativeAD(WebServiceDO.ItemDO item) {
        adTitle = item.tilte;
        adContent = item.body;
        advertiser = item.advertiser;
        adButtonText = item.buttonText;
        adCoverImage = item.imagURL;
        adImpTarck = item.impTarck;
        // The click target is the item's bannerUrl.
        adClickTarck = item.bannerUrl;
        P = item.p;
        feebackURL(1);
        feebackURL(3);
        if (mAdNativeListener!=null) {
            mAdNativeListener.onNativeAdResult(this);
        }
    }
    /**
     * Downloads on a background thread and sets the bitmap from the main thread; a failed download
     * passes null, which clears imageView.
     */
    public void downloadAndDisplayImage(final String coverImg, final ImageView imageView) {

        AsyncTask<String, Void, Bitmap> task= new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {

            }
            @Override
            protected Bitmap doInBackground(String... params) {
                return getBitmapFromURL(coverImg);
            }
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }
        };
        task.execute();
    }
    /*
     * Get the Bitmap from URL
     */
    private static Bitmap getBitmapFromURL(String src) {
        // Any IOException, including a malformed URL, yields null, and decodeStream also returns
        // null for data it cannot decode.
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /*
     * register the view to intent
     */
    public void registerViewForInteraction(List<View> list) {

        // Every view in list gets its own listener with the same steps: send the click report
        // (type 2), open adClickTarck with ACTION_VIEW, then notify the listener.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // adClickTarck is read at click time, so a later native ad changes the target
                    // for views registered earlier.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adClickTarck));
                    feebackURL(2);
                    context.startActivity(intent);
                    if (mAdNativeListener!=null) {
                        mAdNativeListener.onNativeAdClick();
                    }
                }
            });
        }
    }
    /**
     * Sends a report and ignores the reply, because WebServiceConnect gets no handler. Types 1 and
     * 2 build URLs that differ only in path; both carry P, Andid, a fixed gl of 0,0, brand, OS
     * release, network and tcn. Type 3 sends the item's tracker URL unchanged.
     */
    private void feebackURL(int type) {
        String strOSVersion = android.os.Build.VERSION.RELEASE;
        String strBrand = android.os.Build.BRAND;
        WebServiceConnect wsc = new WebServiceConnect(context, null);
        WebServiceDO.WebServiceFuncDO wscWSFuncDO = (new WebServiceDO()).new WebServiceFuncDO();
        wscWSFuncDO.FuncName = "";
        wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;

        DeviceInfo dInfo = new DeviceInfo();
        if (type == 1) {// impression

            // MessageFormat writes a null Andid as the text null here, unlike the adid=0 used in
            // the ad request.
            wscWSFuncDO.WebServiceUrl = MessageFormat.format(
                    "https://dmp.partner.example/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    P.replace(":", ","), Andid, "0,0", strBrand, strOSVersion, dInfo.getNetWork(context),
                    dInfo.getConnectionPara(context).strTcn);
        } else if (type == 2) {// click
            wscWSFuncDO.WebServiceUrl = MessageFormat.format(
                    "https://dmp.partner.example/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    P.replace(":", ","), Andid, "0,0", strBrand, strOSVersion, dInfo.getNetWork(context),
                    dInfo.getConnectionPara(context).strTcn);
        } else if (type == 3) { // impression tracking
            wscWSFuncDO.WebServiceUrl = adImpTarck;
        }

        // Empty list; every value is already in the URL.
        List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();
        wscWSFuncDO.lstParams = lstFeebackParams;
        wsc.execute(wscWSFuncDO);
    }

    public String getAdTitle() {
        // The native getters return null until onNativeAdResult has fired.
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


    //FBAPI

    public String getFBPlacementId(){
        // The Facebook getters return the values copied in onAdLoaded and stay null before
        // onFBNativeAdResult.
        return  fb_PlacementId;
    }
    public String getFBId(){
        return  fb_Id;
    }
    public String getFBAdTitle(){
        return  fb_AdTitle;
    }
    public String getFBAdSubtitle(){
        return  fb_AdSubtitle;
    }
    public String getFBAdBody(){
        return  fb_AdBody;
    }
    public String getFBAdRawBody(){
        return  fb_AdRawBody;
    }
    public String getFBAdCallToAction(){
        return  fb_AdCallToAction;
    }
    public String getFBAdSocialContext(){
        return  fb_AdSocialContext;
    }
    public String getFBAdChoicesLinkUrl(){
        return  fb_AdChoicesLinkUrl;
    }
    public String getFBAdIconURL(){
        return  fb_AdIconUrl;
    }
    public String getFBAdCoverImageURL(){
        return  fb_AdCoverImageUrl;
    }
    public String getFBAdChoicesIconURL(){
        return  fb_AdChoicesIconUrl;
    }

}
