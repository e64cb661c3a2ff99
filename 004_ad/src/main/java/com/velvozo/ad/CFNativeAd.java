/*
 * Fetches one native ad for a zone from an ad server, then either exposes the server's own ad
 * fields or loads a Facebook NativeAd in its place. setAdID stores the zone and starts a
 * background task that reads the advertising ID. That task's onPostExecute saves the ID and posts
 * to handler, which builds the request URL from the zone and device parameters and runs
 * WebServiceConnect; its result returns to GetAdHandler. The result's bannerType picks the path: 8
 * loads a Facebook ad, 9 copies the server fields and sends reports, and any other value fails
 * through the listener.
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
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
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

public class CFNativeAd {
    private static final String TAG="CFNativeAd";
    /**
     * Used for device queries, web requests, image and ad view construction, and for starting the
     * click-through activity.
     */
    public Context context;
    // For debug only
    public boolean outputDebugInfo=false;

    /**
     * Set by setAdID and sent as the z query parameter of the ad request.
     */
    private String zone;
    /**
     * Advertising ID from getWebAd, or null when it could not be read; getConnParameter then sends
     * adid=0, and the report URLs send it as the appid value.
     */
    String Andid;
    /**
     * Created only when a bannerType 8 result arrives; every public method that calls it directly
     * needs that to have happened first.
     */
    private NativeAd fbnativeAd;
    private LinearLayout fbView;

    /**
     * Filled by setNativeAD from the server item: adClickTarck is opened on click, adImpTarck is
     * requested as the impression report, and info goes into the view and click report URLs.
     */
    private String adTitle,adContent,advertiser,adButtonText,adCoverImage,adImpTarck,adClickTarck,info;
    /**
     * Copied from fbnativeAd in onAdLoaded, so these stay null until a Facebook ad has loaded.
     */
    private String fb_AdvertiserName,fb_AdBody,fb_AdRawBody,fb_AdCallToAction,fb_AdSocialContext,
            fb_AdIconUrl,fb_AdChoicesLinkUrl,fb_AdChoicesImageUrl,
            fb_AdChoicesText,fb_PlacementId,fb_Id,fb_AdHeadline,fb_AdLinkDescription,
            fb_AdSponsoredTranslation,fb_AdTranslation,fb_AdPromotedTranslation;
    /**
     * Every callback checks this for null, so it is optional, but it must be set before setAdID
     * for results not to be missed.
     */
    private AdNativeListener mAdNativeListener;

    public CFNativeAd(Context context){
        this.context=context;
        outputDebugInfo = false;
    }

    /**
     * Each call starts a fresh ID lookup and ad request; a later result overwrites the fields of
     * an earlier one.
     */
    public void setAdID(String id){
        zone=id;
        getWebAd();
    }
    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that built this object; it ignores the message contents and reads the zone and Andid fields
     * instead.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {

            String para=getConnParameter(context);
            WebServiceConnect wsc = new WebServiceConnect(context, GetAdHandler);
            WebServiceDO wsDO = new WebServiceDO();
            WebServiceDO.WebServiceFuncDO wscWSFuncDO = wsDO.new WebServiceFuncDO();

            wscWSFuncDO.FuncName = "";
            wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserAd;
            // para already begins with &, so it can be appended directly after the zone value.
            wscWSFuncDO.WebServiceUrl = "https://ad.adserver.example/adserver/app.json?z="+String.valueOf(zone)+para;
            wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
            wsc.execute(wscWSFuncDO);
        }
    };
    /**
     * Builds the device part of the query string: the adid pair followed by fifteen DeviceInfo
     * values, each read through its own getConnectionPara call. With no advertising ID the result
     * starts "&adid=0&".
     */
    private String getConnParameter(Context context){
        String adID="";
        if(Andid==null)
            adID=String.format("adid=%s","0");
        else
            adID=String.format("adid=%s",Andid);

        DeviceInfo di=new DeviceInfo();
        String lat,lng,anID,net,appID,osID,deviceID,ipsID,versionNum,deviceBrand,screenWidth,
                screenHigh,dpi,strTcn,sdkType;
        lat=di.getConnectionPara(context).lat;
        lng=di.getConnectionPara(context).lng;
        anID=di.getConnectionPara(context).anID;
        strTcn=di.getConnectionPara(context).strTcn;
        net=di.getConnectionPara(context).net;
        appID=di.getConnectionPara(context).appID;
        osID=di.getConnectionPara(context).osID;
        deviceID=di.getConnectionPara(context).deviceID;
        ipsID=di.getConnectionPara(context).ipsID;
        versionNum=di.getConnectionPara(context).versionNum;
        deviceBrand=di.getConnectionPara(context).deviceBrand;
        screenWidth=di.getConnectionPara(context).screenWidth;
        screenHigh=di.getConnectionPara(context).screenHigh;
        dpi=di.getConnectionPara(context).dpi;
        sdkType=di.getConnectionPara(context).sdkType;
        // Sixteen %s slots match the sixteen arguments in order; reordering the arguments reorders
        // the query.
        return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s",adID,lat,lng,anID,net,
                appID,osID,deviceID,ipsID,versionNum,deviceBrand,screenWidth,screenHigh,dpi,
                strTcn,sdkType);
    }
    /**
     * getAdvertisingIdInfo blocks and must not be called on the main thread, hence the AsyncTask;
     * any of the three exceptions leaves idInfo null.
     */
    private void getWebAd(){
        AsyncTask<Void, Void, String> task=new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info idInfo=null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // With idInfo null, getId throws NullPointerException, which is caught so that the
                // task returns null instead of crashing.
                String advertId=null;
                try{
                    advertId=idInfo.getId();
                }catch(NullPointerException e){
                    e.printStackTrace();
                }
                return advertId;
            }

            @Override
            protected void onPostExecute(String Andid) {
                Message message=Message.obtain();
                message.obj=Andid;
                message.what=0;
                CFNativeAd.this.Andid=Andid;
                handler.sendMessage(message);
            }
        };
        task.execute();
    }
    /**
     * Receives the ResultDO from WebServiceConnect. A null message or payload returns silently
     * with no listener call, while a result without an item reports onNativeAdOnFailed.
     */
    private Handler GetAdHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            if(msg==null || msg.obj==null)
                return;
            WebServiceDO.ResultDO rdo = (WebServiceDO.ResultDO) msg.obj;
            // Logs the raw response kept in WebServiceConnect's static jsonValue, only when
            // outputDebugInfo is set.
            if (outputDebugInfo)
                Log.d(TAG, WebServiceConnect.jsonValue);
            if(rdo.item!=null){
                if (fbnativeAd != null) {
                }
                switch (rdo.item.bannerType){
                    case 8:
                        setFBNative(rdo.item);
                        break;
                    case 9:
                        setNativeAD(rdo.item);

                        break;
                    default:
                        if( mAdNativeListener!=null)
                            mAdNativeListener.onNativeAdOnFailed();
                        break;
                }
                return;
            }
            if( mAdNativeListener!=null)
                mAdNativeListener.onNativeAdOnFailed();
        }
    };
    /**
     * The item's bannerFBContent is used as the Facebook placement ID. The listener is attached
     * before loadAd so that no callback is lost.
     */
    private void setFBNative(final WebServiceDO.ItemDO item){
        this.fbnativeAd = new NativeAd(context, item.bannerFBContent);

        fbnativeAd.setAdListener(new NativeAdListener() {



            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Ad error callback
                Log.d("error",error.getErrorMessage());
                if( mAdNativeListener!=null)
                    mAdNativeListener.onFBNativeError(error);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // A stale or missing ad is reported as a failure and not read
                if (fbnativeAd == null || fbnativeAd != ad) {

                    if( mAdNativeListener!=null)
                        mAdNativeListener.onNativeAdOnFailed();
                    return;
                }

                // Values are copied out so the getters below can be read without touching the
                // NativeAd again.
                fb_AdvertiserName =fbnativeAd.getAdvertiserName();
                fb_AdBody=fbnativeAd.getAdBodyText();
                fb_AdRawBody=fbnativeAd.getAdUntrimmedBodyText();
                fb_AdCallToAction=fbnativeAd.getAdCallToAction();
                fb_AdSocialContext=fbnativeAd.getAdSocialContext();
                fb_AdChoicesLinkUrl=fbnativeAd.getAdChoicesLinkUrl();
                fb_AdChoicesImageUrl=fbnativeAd.getAdChoicesImageUrl();
                fb_AdChoicesText= fbnativeAd.getAdChoicesText();
                fb_PlacementId=fbnativeAd.getPlacementId();
                fb_Id=fbnativeAd.getId();
                fb_AdHeadline=fbnativeAd.getAdHeadline();
                fb_AdLinkDescription=fbnativeAd.getAdLinkDescription();
                fb_AdSponsoredTranslation=fbnativeAd.getSponsoredTranslation();
                fb_AdTranslation=fbnativeAd.getAdTranslation();
                fb_AdPromotedTranslation=fbnativeAd.getPromotedTranslation();

                // Only reached for the current ad, after all fb_ fields are filled.
                if( mAdNativeListener!=null)
                    mAdNativeListener.onFBNativeAdResult(CFNativeAd.this);
            }
            @Override
            public void onAdClicked(Ad ad) {
                if( mAdNativeListener!=null)
                    mAdNativeListener.onFBNativeClick();
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // MediaCacheFlag.ALL asks the SDK to cache the ad's media before onAdLoaded fires.
        this.fbnativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);

    }
    /**
     * These four overloads pass straight to the NativeAd, so they apply only after a bannerType 8
     * result; otherwise fbnativeAd is null and they throw NullPointerException.
     */
    public void setFbRegisterViewForInteraction(View view, MediaView mediaView){
        fbnativeAd.registerViewForInteraction(view, mediaView);
    }
    public void setFbRegisterViewForInteraction(View view, MediaView mediaView, List<View> clickableViews){
        fbnativeAd.registerViewForInteraction(view, mediaView, clickableViews);
    }
    public void setFbRegisterViewForInteraction(View view, MediaView mediaView, AdIconView adIconView){
        fbnativeAd.registerViewForInteraction(view, mediaView, adIconView);
    }
    public void setFbRegisterViewForInteraction(View view, MediaView mediaView, AdIconView adIconView, List<View> clickableViews){
        fbnativeAd.registerViewForInteraction(view, mediaView, adIconView, clickableViews);
    }
    public void destroy(){
        fbnativeAd.destroy();
    }
    public void unregisterView(){
        fbnativeAd.unregisterView();
    }

    /**
     * Builds a new AdChoicesView on each call from the current fbnativeAd.
     */
    public AdChoicesView getFBAdChoicesView(){
        return new AdChoicesView(context, fbnativeAd, true);
    }
    /**
     * The view report (1) and the impression URL (3) are sent as soon as the item arrives, before
     * the listener is told and before anything is displayed.
     */
    private void setNativeAD(final WebServiceDO.ItemDO item){
        this.adTitle =item.tilte;
        this.adContent = item.body;
        this.advertiser = item.advertiser;
        this.adButtonText = item.buttonText;
        this.adCoverImage = item.imagURL;
        this.adImpTarck = item.impTarck;
        this.adClickTarck=item.bannerUrl;
        this.info=item.p;
        feebackURL(1);
        feebackURL(3);
        if( mAdNativeListener!=null)
            mAdNativeListener.onNativeAdResult(CFNativeAd.this);
    }
    /**
     * Downloads on a background thread and sets the bitmap on the UI thread; a failed download
     * passes null, which leaves the ImageView showing no image.
     */
    public void downloadAndDisplayImage(final String coverImg, final ImageView imageView){
        AsyncTask<String,Void,Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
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
    /**
     * A malformed URL is also an IOException and returns null, and decodeStream returns null for
     * data it cannot decode.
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
     * Replaces any existing click listener on each view in the list; an empty list changes
     * nothing.
     */
    public void registerViewForInteraction(List<View> list){
        for(int i=0;i<list.size();i++){
            list.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click builds the intent from adClickTarck, sends the click report (2),
                    // then opens the link and notifies the listener.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adClickTarck));
                    feebackURL(2);
                    context.startActivity(intent);
                    if( mAdNativeListener!=null)
                        mAdNativeListener.onNativeAdClick();
                }
            });
        }

    }
    // 1: view report, 2: click report, 3: impression tracking URL
    private void feebackURL(int output) {
        // Sends a fire-and-forget request: the null handler means no response is delivered back
        // here. An output other than 1, 2 or 3 leaves WebServiceUrl unset.
        String strOSVersion = Build.VERSION.RELEASE;
        String strBrand=Build.BRAND;
        WebServiceConnect wsc=new WebServiceConnect(context,null);
        WebServiceDO wsDO=new WebServiceDO();
        WebServiceDO.WebServiceFuncDO wscWSFuncDO=wsDO.new WebServiceFuncDO();
        wscWSFuncDO.FuncName="";
        wscWSFuncDO.ParserType= WebServiceDO.ParserType.ParserFeeBack;
        DeviceInfo dInfo = new DeviceInfo();
        if(output==1) {
            // Colons in info become commas, and gl is always sent as "0,0"; the seven
            // MessageFormat slots {0} to {6} take the arguments in order.
            wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://dmp.receiver.example/dmpreceiver/viewreceiver?DMP_SR=sdkvendor&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", info.replace(":", ","), Andid, "0,0", strBrand, strOSVersion, dInfo.getNetWork(context),dInfo.getConnectionPara(context).strTcn);// 2 前後挺是GPS 值
            }else if (output==2){
                wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://dmp.receiver.example/dmpreceiver/clickreceiver?DMP_SR=sdkvendor&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", info.replace(":", ","), Andid, "0,0", strBrand, strOSVersion, dInfo.getNetWork(context),dInfo.getConnectionPara(context).strTcn);// 2 前後挺是GPS 值

            }else if(output==3){
            // The impression report requests the server-supplied tracking URL as it is, with no
            // added parameters.
            wscWSFuncDO.WebServiceUrl=adImpTarck;
        }

        // The reports carry everything in the URL, so the parameter list stays empty.
        List<BasicNameValuePair> lstFeebackParams=new ArrayList<BasicNameValuePair>();
        wscWSFuncDO.lstParams=lstFeebackParams;
        wsc.execute(wscWSFuncDO);
    }
    /**
     * These getters return null until a bannerType 9 result has been handled by setNativeAD.
     */
    public String getAdTitle(){
        return adTitle;
    }
    public String getAdContent(){
        return adContent;
    }
    public String getAdvertiser(){
        return advertiser;
    }
    public String getAdButtonText(){
        return adButtonText;
    }
    public String getAdCoverImage(){
        return adCoverImage;
    }
    //------Facebook
    public String getFBPlacementId(){
        return  fb_PlacementId;
    }
    public String getFBId(){ return  fb_Id;  }
    public String getFBAdvertiserName(){return  fb_AdvertiserName;}
    public String getFBAdBody(){return  fb_AdBody;}
    public String getFBAdRawBody(){return  fb_AdRawBody;}
    public String getFBAdCallToAction(){
        return  fb_AdCallToAction;
    }
    public String getFBAdSocialContext(){
        return  fb_AdSocialContext;
    }
    public String getFBAdChoicesLinkUrl(){
        return fb_AdChoicesLinkUrl;
    }
    public String getFBAdChoicesIconURL(){ return fb_AdChoicesImageUrl;}
    public String getFbAdChoicesText(){
        return  fb_AdChoicesText;
    }
    public String getFBAdHeadline(){
        return fb_AdHeadline;
    }
    public String getFBAdLinkDescription(){
        return  fb_AdLinkDescription;
    }
    public String getFBAdSponsoredTranslation(){
        return fb_AdSponsoredTranslation;
    }
    public String getFBAdTranslation(){
        return fb_AdTranslation;
    }
    public String getFBAdPromotedTranslation(){
        return  fb_AdPromotedTranslation;
    }

    /**
     * Replaces any earlier listener; results already delivered are not replayed.
     */
    public void setOnNativeListener(AdNativeListener l){
        this.mAdNativeListener=l;
    }

}
