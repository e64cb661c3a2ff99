/*
 * Loads one native ad for a zone and reports its life cycle to several tracking endpoints. setAdID
 * starts a background advertising-ID lookup, then requestAd sends the ad request, and the parsed
 * reply passes through setAd, setNativeAD and checkNativeWithData. Only a reply of bannerType 9
 * with all seven display fields non-empty leads to onNativeAdResult; every other path ends in
 * onNativeAdOnFailed. The host then reads the getters, shows the image and calls
 * registerViewForInteraction, which wires clicks and arms a one-time visibility beacon. The
 * listener must be set before the asynchronous reply arrives, and registerViewForInteraction must
 * come after a successful result, since it relies on rdo, adClickTarck and the state set by
 * resetViewChecks.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdNativeListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.koushikdutta.ion.Ion;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one ad's state; a second setAdID call overwrites the fields of the first ad rather than
 * keeping both.
 */
public class CFNativeAd {

    public Context       context;
    private String        zone;
    public  boolean       outputDebugInfo;
    /**
     * Last parsed reply; several later steps read rdo.item, so they are valid only after a reply
     * that got past the null check in setAd.
     */
    private  WebServiceDO.ResultDO rdo;
    private  AdNativeListener mAdNativeListener;
    /**
     * Third-party click trackers for the current ad, filled by getThirdPartyClick and fired again
     * on every click.
     */
    private  ArrayList<String> clickTrackUrlArray = new ArrayList<String>();
    private static final String TAG = "CFNativeAd";

    /**
     * Set to true by resetViewChecks after a successful load and cleared once the visibility
     * beacon is sent, so the beacon goes out at most once per load.
     */
    private boolean firstAdLocal = false;
    /**
     * True once visibility tracking has switched to the scroll path, either because the view was
     * found outside the target band or because its parent ListView scrolled.
     */
    private boolean checkview1;
    /**
     * Result of the latest onWindowsChanged check: true when the view overlaps the target band.
     */
    private boolean checkview2;
    /**
     * Set only when a check one second after the first hit still finds the view in the band,
     * confirming the scroll-path beacon.
     */
    private boolean checkview3;

    /**
     * Advertising ID as text; null until the background lookup finishes, then the real ID or "0".
     */
    String Andid;
    private String adTitle;
    private String adContent;
    private String advertiser;
    private String adButtonText;
    private String adCoverImage;
    private String adImpTarck;
    /**
     * Holds item.bannerUrl, the address opened on click, not a tracking pixel.
     */
    private String adClickTarck;
    /**
     * Value of item.p; it goes into DMP info parameters and into the error URL when validation
     * fails.
     */
    private String P;

    /**
     * postblueKai runs here with outputDebugInfo still false, so no debug log from that first send
     * can appear even if the flag is set later.
     */
    public CFNativeAd(Context _context){
        this.context = _context;
        this.outputDebugInfo = false;
        postblueKai("firsttime");

    }

    /**
     * Each call starts a new ID lookup and request; the zone is read only when requestAd runs.
     */
    public void setAdID(String zoneID){
        this.zone = zoneID;
        getWebAd();
    }

    private void getWebAd() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // adInfo stays null if any of the three lookup exceptions occurs; the getId call
                // below then throws a NullPointerException, which is caught and leaves "0".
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
                String advertId = "0";//Default
                try{
                    advertId = adInfo.getId();
                }catch(NullPointerException e){
                    e.printStackTrace();
                }

                // getId itself may also return null, which maps to the same "0" default.
                if (advertId == null) {
                    advertId = "0";
                }
                return advertId;
            }

            // Runs on the UI thread, so Andid is assigned before requestAd reads it in the request
            // URL and in the AdManage setters.
            protected void onPostExecute(String advertId) {
                Andid = advertId;
                requestAd();
            }
        };

        task.execute();
    }

    /***
     * Builds the '&'-prefixed query parameters appended to the ad request URL.
     */
    private String getConnParameter(Context context){
        // Only adID gets its key added here; each DeviceInfo value is joined as it is after an
        // '&'. Example: with Andid null the string begins "&adid=0&" and then the lat piece.
        // strTcn is read first but placed last.
        String adID = null;
        if(this.Andid == null){
            adID = String.format("adid=%s","0");//Default
        }else {
            adID = String.format("adid=%s", this.Andid);
        }
        DeviceInfo di = new DeviceInfo();
        String lat = di.getConnectionPara(context).lat;
        String lng = di.getConnectionPara(context).lng;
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
        String dip = di.getConnectionPara(context).dpi;
        return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s",adID,lat,lng,net,appID,osID,deviceID,ipsID,versionNum,deviceBrand,screenWidth,screenHigh,dip,strTcn);
    }

    /**
     * The request URL is SERVER_URL, then the zone, then the '&' parameters from getConnParameter.
     */
    private void requestAd() {

        AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(context);

        admanage.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(String jsonObj) {
                // "error" and "error1" are sentinel replies from AdManage; both report error code
                // 1 with P "0", because no ad has been parsed yet.
                if (jsonObj.equals("error")||jsonObj.equals("error1")) {
                    String errorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL,"0","1");
                    setFeebackTrack(5, errorURL);
                    if (mAdNativeListener != null) {
                        mAdNativeListener.onNativeAdOnFailed();
                    }
                }else {
                    setAd(AdManage.parserAd(jsonObj));
                }
            }
            @Override
            public void getOnRequestErrorURL(String url) {
                // The URL supplied by AdManage goes through setFeebackTrack type 5, which appends
                // zone, ID, app and SDK parameters before sending.
                setFeebackTrack(5, url);
                if (mAdNativeListener != null) {
                    mAdNativeListener.onNativeAdOnFailed();
                }
            }

        });
        // String.valueOf turns a null zone or ID into the text "null" rather than throwing.
        admanage.setZoneId(String.valueOf(this.zone));
        admanage.setAdid(String.valueOf(this.Andid));

        String para = getConnParameter(this.context);
        String requestUrl = WebServiceDO.SERVER_URL+String.valueOf(this.zone)+para;

        if (requestUrl.length() == 0 || requestUrl.length() < 1)
            return;

        admanage.execute(requestUrl);
    }

    /**
     * Three outcomes: a null parse sends an error beacon with code 1 and fails; result "0" fails
     * with no beacon; otherwise only bannerType 9 is treated as native.
     */
    private void setAd(WebServiceDO.ResultDO parseResult) {

        if (parseResult != null) {

            rdo = parseResult;

            if(this.outputDebugInfo){
                // Logs the raw reply text kept in webserviceConnect's static jsonValue, not a
                // field of this object.
                Log.d(TAG, AdManage.webserviceConnect.jsonValue);
            }

            if (rdo.result.equals("0")) {

                if (mAdNativeListener != null) {
                    mAdNativeListener.onNativeAdOnFailed();
                }
            }else{

                switch (rdo.item.bannerType) {
                    case 9: {
                        setNativeAD(rdo.item);
                        break;
                    }
                    default: {

                        if (mAdNativeListener != null) {
                            mAdNativeListener.onNativeAdOnFailed();
                        }
                        return;
                    }
                }
            }

        } else {
            String errorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL,"0","1");
            setFeebackTrack(5, errorURL);
            if (mAdNativeListener != null) {
                mAdNativeListener.onNativeAdOnFailed();
            }
        }
    }

    /**
     * Copies the item into flat fields, so the getters and click handler keep working without
     * going back to rdo.
     */
    private void setNativeAD(WebServiceDO.ItemDO item){
        adTitle = item.tilte;
        adContent = item.body;
        advertiser = item.advertiser;
        adButtonText = item.buttonText;
        adCoverImage = item.imagURL;
        adImpTarck = item.impTarck;
        adClickTarck = item.bannerUrl;
        P = item.p;

        checkNativeWithData();
    }

    /**
     * P is not among the fields checked. On success, the steps run in this order: DMP view beacon,
     * ad impression, DMP impression, arming the visibility checks, the third-party fetch, the
     * BlueKai send and finally the listener. The host therefore gets onNativeAdResult only after
     * the impressions have been queued.
     */
    private void checkNativeWithData(){

        if(!adTitle.isEmpty() && !adContent.isEmpty() && !advertiser.isEmpty() && !adButtonText.isEmpty() && !adCoverImage.isEmpty() &&
                !adImpTarck.isEmpty() && !adClickTarck.isEmpty())
        {
            setFeebackTrack(1, "");
            setFeebackTrack(3, "");
            /* DMP URL */
            velvozoDMP_URL(1);
            resetViewChecks();
            setThirdPartyTrackUrl();
            postblueKai(this.rdo.item.bluekaiValue);

            if (mAdNativeListener != null) {
                this.mAdNativeListener.onNativeAdResult(this);
            }
        }
        else
        {
            // Validation failure reports error code "2" together with the ad's own P, so it can be
            // told apart from request or parse failures, which use code "1".
            String errorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL,P,"2");
            setFeebackTrack(5, errorURL);
            if (mAdNativeListener != null) {
                mAdNativeListener.onNativeAdOnFailed();
            }
        }
    }

    //Image has two cases , GIF and JPG.
    //GIF is considered to use ION & JPG is considered to use Asynk

    public void downloadAndDisplayImage(String coverImg,ImageView imageView) {
        // The ".gif" test looks anywhere in the lowercased URL, query string included; for
        // example, ".../a.GIF?w=1" goes to Ion.
        String checkImgType = coverImg.toLowerCase();
        if(checkImgType.contains(".gif")){
            //showGIF
            Ion.with(imageView).load(coverImg);
        }else{
            downloadImage(coverImg,imageView);
        }
    }

    /**
     * Needs to run on the UI thread, because AsyncTask delivers onPostExecute to the thread that
     * owns the ImageView.
     */
    public void downloadImage(String coverImg,final ImageView imageView) {

        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... strings) {

                // An empty URL yields a null bitmap, so the ImageView keeps whatever it showed
                // before.
                if (coverImg.length() == 0 || coverImg.length() < 1)
                    return null;
                return getBitmapFromURL(coverImg);
            }
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A failed download or undecodable data leaves the ImageView unchanged, with no
                // callback to the host.
                if (null == bitmap) {
                    return;
                }
                imageView.setImageBitmap(bitmap);
            }
        };

        task.execute();
    }

    /**
     * Returns null on any IOException; a malformed URL is an IOException too, so bad addresses end
     * here as well.
     */
    private static Bitmap getBitmapFromURL(String imageUrl)
    {
        try
        {
            if (imageUrl.length() == 0 || imageUrl.length() < 1)
                return null;
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // BitmapFactory.decodeStream returns null when the bytes are not an image, which
            // onPostExecute treats like a failed download.
            return BitmapFactory.decodeStream(input);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * setOnClickListener replaces any click listener already on each clickable view. view is the
     * container watched for visibility; calling this again adds a second pair of tree observers.
     */
    public void registerViewForInteraction(View view, List<View> clickingView){

        for(int i=0; i < clickingView.size(); i++){
            clickingView.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // adClickTarck is read when the click happens, so it follows the most recently
                    // loaded ad.
                    onClickAd(adClickTarck);
                }
            });
        }


        setActiveViewLog(view);
    }

    /**
     * Click beacons, third-party click trackers and onNativeAdClick run only after startActivity
     * succeeds. If it throws, none of them are sent and an exception report goes out instead.
     */
    private void onClickAd(String url) {
        try {

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required because context may be an application context rather than an
            // Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            setFeebackTrack(2, "");
            /* DMP URL */
            velvozoDMP_URL(2);
            setThirdPatryClickTrackUrl();
            if (mAdNativeListener != null)
            {
                mAdNativeListener.onNativeAdClick();
            }
        }catch(ActivityNotFoundException e) {

            AdManage  adManage = new AdManage();

            // Empty zone and ID become "0" so the report still carries both fields.
            if(this.zone.length() < 1){
                this.zone = "0";
            }

            if (this.Andid.length() < 1){
                this.Andid = "0";
            }

            String sdkVer = "3.1.0";
            String deviceModel = DeviceInfo.getDeviceName();

            if(deviceModel == null||deviceModel.length() < 0){
                deviceModel = "No Data";
            }

            String osVer = Build.VERSION.RELEASE;
            if(osVer == null||osVer.length() < 0){
                osVer = "No Data";
            }

            // The report is a header of key lines and a dashed separator, followed by the full
            // stack trace captured through a CharArrayWriter.
            String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",this.Andid,this.rdo.item.p,sdkVer,deviceModel,osVer);
            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter(cw);
            e.printStackTrace(w);
            w.close();
            String trace = cw.toString();
            String exceptionText = String.format("%s\n%s",combination,trace);

            adManage.sendException(this.zone,this.Andid,exceptionText,"ActivityNotFoundException");

        }catch(Exception e){
            // Same report as the branch above; only the type label passed to sendException
            // differs.
            AdManage  adManage = new AdManage();

            if(this.zone.length() < 1){
                this.zone = "0";
            }

            if (this.Andid.length() < 1){
                this.Andid = "0";
            }

            String sdkVer = "3.1.0";
            String deviceModel = DeviceInfo.getDeviceName();

            if(deviceModel == null||deviceModel.length() < 0){
                deviceModel = "No Data";
            }

            String osVer = Build.VERSION.RELEASE;
            if(osVer == null||osVer.length() < 0){
                osVer = "No Data";
            }

            String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",this.Andid,this.rdo.item.p,sdkVer,deviceModel,osVer);
            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter(cw);
            e.printStackTrace(w);
            w.close();
            String trace = cw.toString();
            String exceptionText = String.format("%s\n%s",combination,trace);

            adManage.sendException(this.zone,this.Andid,exceptionText,"Exception");

        }
    }

    /**
     * Sends are fire-and-forget through AdManage.feebackURL; an empty URL is dropped before any
     * request is made, and no result reaches the caller.
     */
    private void onTrackurl(String url) {

        AdManage.feebackURL feeback = new AdManage.feebackURL();
        feeback.setAdid(this.Andid);
        feeback.setZoneId(String.valueOf(this.zone));

        if(url.length() == 0 || url.length() < 1)
            return;

        feeback.execute(url);
    }

    /**
     * Type codes: 1 is the DMP view receiver, 2 the DMP click receiver, 3 the ad's own impression
     * URL, 4 the visibility beacon with type=1, and 5 appends zone, ID, app ID, SDK version and OS
     * pieces to a given error URL. Any other type sends url unchanged. Types 1 and 2 send a fixed
     * gl of "0,0".
     */
    private void setFeebackTrack(int type,String url) {
        DeviceInfo deviceInfo = new DeviceInfo();
        String strOSVersion = Build.VERSION.RELEASE;
        String strBrand = Build.BRAND;
        if(type == 1){
            // Colons in P are turned into commas before P goes into the info parameter, the same
            // as in velvozoDMP_URL.
            url = MessageFormat.format("https://dmp.dmpreceiver.example/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",this.P.replace(":", ","),this.Andid,"0,0",strBrand,strOSVersion,deviceInfo.getNetWork(context),deviceInfo.getConnectionPara(context).strTcn);
        }else if(type == 2){
            url = MessageFormat.format("https://dmp.dmpreceiver.example/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",this.P.replace(":", ","),this.Andid,"0,0",strBrand,strOSVersion,deviceInfo.getNetWork(context),deviceInfo.getConnectionPara(context).strTcn);
        }else if(type == 3){
            url =  this.adImpTarck;
        }
        else if(type == 4){
            url = MessageFormat.format("https://ad.adserver.example/adserver/av?p={0}&type=1", this.rdo.item.p);
        }
        else if(type == 5){
            // Example: an error URL E, zone 12 and ID abc give E&z=12&anid=abc&, then the app ID
            // piece, &sdk=3.1.0& and the OS piece.
            url = url+"&z="+zone+"&anid="+this.Andid+"&"+deviceInfo.getConnectionPara(context).appID+"&sdk="+"3.1.0"+"&"+deviceInfo.getConnectionPara(context).osVer;
        }

        onTrackurl(url);
    }

    /**
     * Arms visibility tracking for a newly loaded ad and clears any state left from an earlier ad.
     */
    private void resetViewChecks(){

        firstAdLocal=true;
        checkview1 = false;
        checkview2 = false;
        checkview3 = false;

    }

    /**
     * setActiveViewLog = 判斷 view 是否取得焦點出現在螢幕上
     */
    private void setActiveViewLog(final View view)
    {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new  ViewTreeObserver.OnGlobalLayoutListener(){//addOnGlobalLayoutListener 當繪圖OR焦點出現在螢幕上

            public void onGlobalLayout()
            {
                // Layout path: while no scroll state exists, each layout pass re-checks the view's
                // position.
                if(firstAdLocal==true && checkview1==false  &&  checkview2==false )
                {
                    onWindowsChanged(view);
                }

                // Reached when a layout check found the view in the band without any scrolling.
                // The beacon is sent one second later without a second check, and the state is
                // disarmed at once so later passes cannot queue another.
                if(firstAdLocal==true && checkview1==false  &&  checkview2==true)
                {
                    Handler h = new Handler();
                    Runnable r = new Runnable(){
                        public void run(){
                            setFeebackTrack(4, "");

                        }
                    };
                    if(outputDebugInfo){
                        Log.d("ActiveViewLog","W-ActiveView sent");
                    }
                    h.postDelayed(r,1000);
                    firstAdLocal=false;
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }
            }
        });


        view.getViewTreeObserver().addOnScrollChangedListener(new  ViewTreeObserver.OnScrollChangedListener(){

            public void onScrollChanged()
            {
                // The first scroll seen with a ListView parent moves tracking to the scroll path
                // and discards any earlier hit, so the layout path above stops acting.
                if(view.getParent() instanceof ListView && checkview1==false)
                {
                    checkview1 = true;
                    checkview2 = false;                }
                else if (firstAdLocal==true && checkview1==true && checkview2==false)
                {
                    onWindowsChanged(view);
                    // A hit on the scroll path is re-checked one second later; only if the view is
                    // still in the band is checkview3 set and the beacon sent.
                    if(firstAdLocal==true && checkview1==true && checkview2==true){
                        Handler h = new Handler();
                        Runnable r = new Runnable(){
                            public void run(){
                                onWindowsChanged(view);
                                if(checkview2==true){
                                    checkview3 = true;
                                    // Several scroll events can queue runnables; the first to send
                                    // clears firstAdLocal, so the rest skip and only one beacon
                                    // goes out.
                                    if(firstAdLocal==true && checkview1==true && checkview2==true && checkview3==true)
                                    {
                                        if(outputDebugInfo){
                                            Log.d("ActiveViewLog","S-ActiveView sent");
                                        }
                                        setFeebackTrack(4, "");

                                        firstAdLocal=false;
                                    }
                                }
                            }
                        };
                        h.postDelayed(r,1000);
                    }

                }

                // The scroll listener is removed on the first scroll event after disarming, not at
                // the moment the beacon is sent.
                if(firstAdLocal == false)
                {
                    view.getViewTreeObserver().removeOnScrollChangedListener(this);
                }

            }
        });
    }

    /**
     * Checks whether the view overlaps a band of the screen that is full width and runs from half
     * the view's height plus 50 px down to the screen height minus half the view's height.
     * Example: a 400 px view on a 1920 px screen gives the band from y 250 to 1720.
     */
    private void onWindowsChanged(View view)
    {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        Rect windows = new Rect(0,view.getHeight() / 2 +50, displayMetrics.widthPixels, displayMetrics.heightPixels-(view.getHeight() / 2));
        Rect viewRect = new Rect();
        view.getGlobalVisibleRect(viewRect);

        if(view.getVisibility() == View.VISIBLE && view.isShown())
        {
            // Rect.intersects needs an overlap of positive area, so a view only touching the
            // band's edge counts as a miss.
            if(Rect.intersects(windows, viewRect))
            {
                checkview2 = true;
            }
            else
            {
                // A miss or a hidden view switches tracking to the scroll path and clears the
                // previous hit.
                checkview1 = true;
                checkview2 = false;
            }
        }
        else
        {
            checkview1 = true;
            checkview2 = false;
        }
    }

    private void velvozoDMP_URL(int type)
    {

        DeviceInfo di = new DeviceInfo();

        String dmpType ="&DMP_TYPE=APP";
        // Colons in p become commas, the same change setFeebackTrack makes for types 1 and 2.
        String pInfo = "&p="+this.rdo.item.p.replace(":", ",");
        String adid = "&adid="+ this.Andid;
        String gl = "&gl=";

        String lat =  di.getConnectionPara(context).lat;
        String lng =  di.getConnectionPara(context).lng;

        // A missing latitude or longitude, or either one shorter than five characters, gives
        // gl=0,0.
        if(lat == null || lng == null){
            gl = gl+"0,0";
        }else if(di.getConnectionPara(context).lat.length() < 5||di.getConnectionPara(context).lng.length() < 5){
            gl = gl+"0,0";
        }else{
            // The first four characters of each value are dropped; for example, 25.03 with a
            // four-character prefix ends as 25.03.
            gl = gl+ di.getConnectionPara(context).lat.substring(4)+ ","+di.getConnectionPara(context).lng.substring(4);
        }

        String os = "&os=Android";
        String appid = "&"+ di.getConnectionPara(context).appID;
        String sdk =  "&sdk=3.1.0";
        String brand = "&brand=" + Build.BRAND;
        String release = "&release=" +  Build.VERSION.RELEASE;
        String nt = "&nt=" + di.getNetWork(context);
        String tcn = "&" + di.getConnectionPara(context).strTcn;

        String combination = String.format("%s%s%s%s%s%s%s%s%s%s%s",dmpType,pInfo,adid,gl,os,appid,sdk,brand,release,nt,tcn);

        // Type 1 sends the impression form; any other value sends the click form.
        if(type == 1){
            String impUrl = "https://cft.adserver.example/dmp/sdk?track_type=imp"+ combination;
            onTrackurl(impUrl);
        }else{
            String clickUrl = "https://cft.adserver.example/dmp/sdk?track_type=click"+combination;
            onTrackurl(clickUrl);
        }

    }

    /**
     * Builds the extra query appended to matching third-party impression URLs. The device ID is
     * the advertising ID with uoo=0, or ANDROID_ID with uoo=1 when Andid is null. r is the current
     * Unix time in seconds.
     */
    private String nielsenParameter(){

        String c7 = "&c7=osgrp,ANDROID";
        Boolean isTablet = AdManage.isTabletDevice(this.context);
        String c8;

        if(isTablet == true){
            c8 = "&c8=devgrp,TAB";
        }else{
            c8 = "&c8=devgrp,PHN";
        }

        String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        String c9;
        String uoo;

        if(Andid == null){
            c9 = "&c9=devid,"+android_id;
            uoo = "&uoo=1";
        }else{
            c9 = "&c9=devid,"+Andid;
            uoo = "&uoo=0";
        }

        String c10 = "&c10=plt,MBL";
        String c12 = "&c12=apv,3.1.0";
        String c14  = "&c14=osver,"+Build.VERSION.RELEASE;
        Long tsLong = System.currentTimeMillis()/1000;
        String ts = tsLong.toString();
        String r = "&r="+ts;

        return String.format("%s%s%s%s%s%s%s%s",c7,c8,c9,c10,c12,c14,uoo,r);
    }

    /**
     * The third-party fetch is asynchronous, so clicks made before its reply arrives fire no
     * third-party click trackers. Failures of the fetch are ignored.
     */
    private void setThirdPartyTrackUrl()
    {
        // The click trackers kept are the shown ad's alone.
        clickTrackUrlArray.clear();
        AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(this.context);
        final AdManage manage = new AdManage();
        manage.setAdid(Andid);
        manage.setZoneId(String.valueOf(this.zone));

        admanage.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getOnRequestErrorURL(String jsonObj) {

            }
            @Override
            public void getJsonObj(String jsonObj) {
                WebServiceDO.thirdPartyItem tpItem = manage.parserThirdParty(jsonObj);
                if(tpItem!=null)
                {
                    getThirdPartyImp(tpItem);
                    getThirdPartyClick(tpItem);
                }
            }
        });

       // Runs only when the ad marks third-party tracking with "1"; otherwise the click list stays
       // empty after the clear above.
       if(rdo.item.thirdPartyTrack.equals("1")){

            String tUrl = rdo.item.thirdPartyTrackUrl;

            if(tUrl.length() == 0 || tUrl.length() < 1)
                return;

            admanage.execute(tUrl);
        }
    }

    /**
     * Impression trackers fire as soon as they are parsed, not when the view becomes visible.
     */
    private void getThirdPartyImp(WebServiceDO.thirdPartyItem parseResult){
        if (parseResult != null) {
            for(int i=0;i<parseResult.getImp().size();i++)
            {
                if(parseResult.getImp().get(i).length() == 0 || parseResult.getImp().get(i).length() < 1)
                    continue;

                String url = parseResult.getImp().get(i);
                String sendTrack = "";

                // When the host string is found, only the two exact scheme and subdomain prefixes
                // get nielsenParameter appended. Any other URL on that host keeps sendTrack empty,
                // and onTrackurl then drops it.
                int searchBeginIndex = url.indexOf(".imrworldwide.com");

                if(searchBeginIndex != -1){

                    if(url.substring(0,searchBeginIndex).equals("https://secure-cert")){
                        sendTrack = url + nielsenParameter();

                    }else if(url.substring(0,searchBeginIndex).equals("https://secure-gl")){
                        sendTrack = url + nielsenParameter();
                    }

                }else{
                    sendTrack = url;
                }

                onTrackurl(sendTrack);


            }
        }
    }

    /**
     * Only non-empty click URLs are kept; setThirdPartyTrackUrl clears the list first, so entries
     * do not pile up across loads.
     */
    private void getThirdPartyClick(WebServiceDO.thirdPartyItem parseResult){
            if (parseResult != null) {
                for(int i=0;i<parseResult.getClick().size();i++)
                {
                    if(parseResult.getClick().get(i).length() == 0 || parseResult.getClick().get(i).length() < 1)
                        continue;
                    String url = parseResult.getClick().get(i);
                    clickTrackUrlArray.add(url);
                }
        }
    }

    /**
     * Fires every stored tracker on each successful click, including repeat clicks on the same ad.
     */
    private void setThirdPatryClickTrackUrl(){
        if (clickTrackUrlArray != null) {
            for(int i=0;i<clickTrackUrlArray.size();i++)
            {
                if(clickTrackUrlArray.get(i).length() == 0 || clickTrackUrlArray.get(i).length() < 1)
                    continue;
                onTrackurl(clickTrackUrlArray.get(i));
            }
        }
    }

    /**
     * The value is lowercased for matching. "appid" sends the package name in its place; empty
     * text only logs, and only in debug mode; any other text is sent in its original case.
     */
    private void postblueKai(String bSiteValue){
        String bSiteid = "YOUR_BLUEKAI_SITE_ID";
        AdManage  adManage = new AdManage();
        DeviceInfo di = new DeviceInfo();
        // bactivity is null whenever the context is not an Activity, for example an application
        // context.
        Activity bactivity = (context instanceof Activity) ? (Activity) context : null;
        String bappid = (context.getPackageName() != "") ? context.getPackageName():"";
        String bsitvalue = bSiteValue.toLowerCase();
        String bappvertemp = di.getConnectionPara(context).osVer;
        // The first six characters of the OS version piece are dropped; an empty piece gives "0".
        String bappver = (bappvertemp.length() > 0) ? bappvertemp.substring(6, bappvertemp.length()):"0";

        if( "".equals(bsitvalue) || bsitvalue == null){
            if(this.outputDebugInfo){
                Log.e("AdSdk","BlueKai value is empty");
            }
        }else if("appid".equals(bsitvalue) && !"".equals(bappid) && bappid != null){
            adManage.sendBluekai(bactivity,context,bSiteid,bappid,bappver,this.outputDebugInfo);
        }else{
            adManage.sendBluekai(bactivity,context,bSiteid,bSiteValue,bappver,this.outputDebugInfo);
        }

    }

    /**
     * Display getters return null until a load has reached setNativeAD.
     */
    public String getAdTitle() {
        return this.adTitle;
    }

    public String getAdContent() {  return this.adContent;  }

    public String getAdvertiser() {  return this.advertiser; }

    public String getAdButtonText() {  return this.adButtonText; }

    public String getAdCoverImage() {  return this.adCoverImage; }

    /**
     * The listener is read only when each callback fires, so it must be set before the
     * asynchronous result arrives or the outcome is dropped.
     */
    public void setOnNativeListener(AdNativeListener listener) {
        this.mAdNativeListener = listener;
    }


}
