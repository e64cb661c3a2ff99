/*
 * Loads one native ad for a zone and reports it to an AdNativeListener. setAdID stores the zone
 * and starts getWebAd, which looks up the advertising ID off the main thread, keeps it in Andid
 * and posts to handler. handler builds the request URL from the zone and getConnParameter, then
 * runs WebServiceConnect, whose parsed result comes back to GetAdHandler. GetAdHandler picks a
 * path by bannerType; setNativeAD copies the ad fields, fires view and impression feedback, then
 * hands this object to the listener. registerViewForInteraction wires a click to the ad's URL plus
 * click feedback.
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

public class NativeAd {

    private final static String TAG = "CFNativeAd";

    private String adTitle;  //標題
    private String adContent;  //描述
    private String advertiser; //廣告商
    private String adButtonText; //按鈕文字
    private String zone;
    public Context context;
    public boolean outputDebugInfo;
    private AdNativeListener mAdNativeListener;
    String Andid;
    private String adCoverImage; //廣告圖片
    private String adImpTarck;
    private String adClickTarck;
    /**
     * Ad value from the response that feebackURL sends with colons turned into commas; null until
     * setNativeAD runs.
     */
    private String P;


    /**
     * Debug output stays off until outputDebugInfo is set, and nothing loads until setAdID is
     * called.
     */
    public NativeAd(Context context){
        this.context = context;
        this.outputDebugInfo = false;
    }

    /**
     * Each call starts a new advertising ID lookup and ad request for the given zone. Callbacks
     * that arrive while no listener is set are skipped.
     */
    public void setAdID(String setZone){
        zone = setZone;

        getWebAd();
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs NativeAd; that thread must have one, as the main thread does. It ignores the
     * message contents and reads zone and Andid from the fields.
     */
    private Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            String strContent = getConnParameter(context);

            WebServiceConnect wsc = new WebServiceConnect(context ,GetAdHandler);
            WebServiceDO wsDO = new WebServiceDO();
            WebServiceDO.WebServiceFuncDO wscWSFuncDO = wsDO.new WebServiceFuncDO();
            wscWSFuncDO.FuncName = "";
            wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserAd;
            // getConnParameter's output already starts with "&", so the query reads
            // z=<zone>&adid=...&tcn=....
            wscWSFuncDO.WebServiceUrl = "https://ad.adserver.example/adserver/app.json?z="+zone + strContent;
            List<BasicNameValuePair> lstParams = new ArrayList<BasicNameValuePair>();
            wscWSFuncDO.lstParams = lstParams;
            wsc.execute(wscWSFuncDO);
        }
    };

    /**
     * Joins the advertising ID and fourteen DeviceInfo fragments into one query tail starting with
     * "&". The order is fixed: adid, lat, lng, anid, n, appid, o, d, i, v, dn, w, h, dip, tcn;
     * osVer is left out. E.g. with no advertising ID and no location, it begins
     * "&adid=0&lat=0&lng=0".
     */
    private String getConnParameter(Context context){
        String adID = "";
        if(Andid==null){
            adID = String.format("adid=%s", "0");
        }else{
            adID = String.format("adid=%s", Andid);
        }

        // Each field read below calls getConnectionPara again, so every value is gathered fresh,
        // and context must be an Activity for those calls.
        DeviceInfo di = new DeviceInfo();
        String lat = di.getConnectionPara(context).lat;
        String lng = di.getConnectionPara(context).lng;
        String anID = di.getConnectionPara(context).anID;
        String strTcn = di.getConnectionPara(context).strTcn;//電信業者
        String net = di.getConnectionPara(context).net;//網路類型
        String appID = di.getConnectionPara(context).appID;
        String osID = di.getConnectionPara(context).osID;//作業系統
        String deviceID = di.getConnectionPara(context).deviceID;
        String ipsID = di.getConnectionPara(context).ipsID;
        String versionNum = di.getConnectionPara(context).versionNum;//聯播網版本號
        String deviceBrand = di.getConnectionPara(context).deviceBrand;
        String screenWidth = di.getConnectionPara(context).screenWidth;
        String screenHigh = di.getConnectionPara(context).screenHigh;
        String dip = di.getConnectionPara(context).dip;//螢幕dpi

        return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s",adID,lat,lng,anID,net,appID,osID,deviceID,ipsID,versionNum,deviceBrand,screenWidth,screenHigh,dip,strTcn);
    }

    private void getWebAd(){
        AsyncTask<Void, Void, String> AsyncGetAndid = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params) {

                AdvertisingIdClient.Info adInfo = null;
                try {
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
                    // A failed lookup leaves adInfo null, and the caught NullPointerException
                    // turns that into a null id. The ad request still goes out, with adid=0.
                    id = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                return id;
            }

            @Override
            protected void onPostExecute(String id){

                // Runs on the main thread. Andid is set before the message is posted, so handler's
                // getConnParameter sees the new id.
                Message m = Message.obtain();
                m.obj = id;
                m.what = 0;

                Andid = id;
                handler.sendMessage(m);
            }


        };
        AsyncGetAndid.execute();

    }

    /**
     * Overrides dispatchMessage, so every message reaches this code directly. A message with a
     * null obj is ignored without telling the listener; otherwise obj must be a
     * WebServiceDO.ResultDO.
     */
    private Handler GetAdHandler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            if((msg != null) && (msg.obj != null)){
                WebServiceDO.ResultDO rdo = (WebServiceDO.ResultDO)msg.obj;

                if(outputDebugInfo)
                    Log.d(TAG,WebServiceConnect.jsonValue);
                if(rdo.item != null){
                    // Type 8 passes an ID to the listener through setFBNative, type 9 fills this
                    // object as a native ad, and any other type counts as a failure.
                    switch (rdo.item.bannerType){
                        case 8:
                            setFBNative(rdo.item);
                            break;
                        case 9:
                            setNativeAD(rdo.item);
                            break;
                        default:
                            if(mAdNativeListener != null)mAdNativeListener.onNativeAdOnFailed();
                            break;
                    }

                }else{
                    if(mAdNativeListener != null)mAdNativeListener.onNativeAdOnFailed();
                }
            }

        }
    };

    private void setFBNative(WebServiceDO.ItemDO item){
        // Only this mediaType string triggers getFBNativeID. Any other value does nothing, and the
        // listener gets neither a result nor a failure.
        if (item.mediaType.equals("FB Native")) {
            if(mAdNativeListener != null)mAdNativeListener.getFBNativeID(item.bannerFBContent);
        }
    }

    private void setNativeAD(WebServiceDO.ItemDO item){
        adTitle = item.tilte;
        adContent = item.body;
        advertiser = item.advertiser;
        adButtonText = item.buttonText;
        adCoverImage = item.imagURL;
        adImpTarck = item.impTarck;
        adClickTarck = item.bannerUrl;
        // The fields must be set before the feedback calls below, which read P, Andid and
        // adImpTarck. View and impression feedback go out before the listener is told, so they
        // fire even when no listener is set.
        P = item.p;

        //V=1,C=2,I=3
        feebackURL(1);
        feebackURL(3);

        if(mAdNativeListener != null)mAdNativeListener.onNativeAdResult(this);
    }

    /**
     * Fetches the image on a background thread and sets it on the view from the main thread. A
     * failed download sets a null bitmap, which clears the view.
     */
    public void downloadAndDisplayImage(final String coverImg, final ImageView imageView)
    {
        AsyncTask<String, Void, Bitmap> AsyncDownloadAndDisplayImage = new AsyncTask<String, Void, Bitmap>()
        {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Bitmap doInBackground(String... params) {
                return getBitmapFromURL(coverImg);
            }
            @Override
            protected void onPostExecute(Bitmap bitmap){
                imageView.setImageBitmap(bitmap);
            }
        };
        AsyncDownloadAndDisplayImage.execute();
    }

    /**
     * A malformed URL is also an IOException and gives null, as does a stream BitmapFactory cannot
     * decode.
     */
    private static Bitmap getBitmapFromURL(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 註冊廣告點擊事件
     */
    public void registerViewForInteraction(LinearLayout button)
    {
        // Replaces any earlier click listener on the layout.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                // adClickTarck is null until an ad has loaded: a tap before then does nothing.
                if (adClickTarck == null) return;
                Intent callbrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(adClickTarck));
                // Click feedback is sent before the browser starts. The intent carries no NEW_TASK
                // flag, so context must be an Activity for startActivity to succeed.
                feebackURL(2);
                context.startActivity(callbrowser);
                if(mAdNativeListener != null)mAdNativeListener.onNativeAdClick();
            }
        });
    }

    /**
     * Sends one tracking request with no response handler. Value 1 posts to the view receiver and
     * 2 to the click receiver, both with P, Andid, a fixed gl of 0,0, brand, OS release, network
     * type and carrier code; 3 calls the ad's own impression URL. Any other value leaves
     * WebServiceUrl unset. Calls with 1 or 2 before setNativeAD throw NullPointerException on P.
     */
    private void feebackURL(int intItem)
    {

        String strOSVersion = Build.VERSION.RELEASE;
        String strBrand = Build.BRAND;
        WebServiceConnect wsc = new WebServiceConnect(context ,null);
        WebServiceDO wsDO = new WebServiceDO();
        WebServiceDO.WebServiceFuncDO wscWSFuncDO = wsDO.new WebServiceFuncDO();
        wscWSFuncDO.FuncName = "";
        wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;

        DeviceInfo dInfo = new DeviceInfo();


        if(intItem==1)
        {
            // P.replace turns every colon into a comma, e.g. "a:b:c" becomes "a,b,c"; getNetWork
            // supplies names such as WIFI or MOBILE.
            wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://dmp.receiver.example/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",P.replace(":", ","),Andid,"0,0",strBrand,strOSVersion,dInfo.getNetWork(context),dInfo.getConnectionPara(context).strTcn);
        }
        else if(intItem==2)
        {
            wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://dmp.receiver.example/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",P.replace(":", ","), Andid, "0,0", strBrand, strOSVersion, dInfo.getNetWork(context),dInfo.getConnectionPara(context).strTcn);
        }
        else if(intItem==3)
        {
            wscWSFuncDO.WebServiceUrl = adImpTarck;
        }

        List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();
        wscWSFuncDO.lstParams = lstFeebackParams;

        wsc.execute(wscWSFuncDO);
    }

    /**
     * These getters return null until setNativeAD has run for a type 9 response.
     */
    public String getAdTitle(){
        return adTitle;//標題
    }

    public String getAdContent(){
        return adContent;//描述
    }

    public String getAdvertiser(){
        return advertiser;//廣告商
    }

    public String getAdButtonText(){
        return adButtonText;//按鈕文字
    }

    public String getAdCoverImage(){
        return adCoverImage; //廣告圖片
    }

    /**
     * Listener
     */
    public void setOnNativeListener(AdNativeListener listener) {
        // Only one listener is kept: a new call replaces the old one, and null stops all
        // callbacks.
        mAdNativeListener = listener;
    }
}
