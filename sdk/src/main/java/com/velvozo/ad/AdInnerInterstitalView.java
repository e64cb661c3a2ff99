/*
 * Loads one full-screen ad for a zone and shows it inside a host ScrollView or ListView as a
 * window that stays pinned to the screen while the host content scrolls past. The flow is init,
 * then getInnerFullScreenAd, which reads the advertising id off the main thread and requests the
 * ad JSON. For each banner type, setAd prefetches what show() will need (bitmaps, a GIF status
 * check, or nothing for HTML) before the listener hears success or failure. show() builds the view
 * for type 6, 13 or 14, and setInnerInterstitalView places it in a layout three screens tall,
 * fires the impression trackers and waits for a scroll to find the host scroller. The fields rdo,
 * bitmapList, metrics and localpoint carry state between these steps, so show() must follow a
 * success callback.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdInnerInterstitalViewListener;
import com.velvozo.ad.Listener.AdManageListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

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
 * Extends ScrollView so that its own scroll offset can slide a content layout three screens tall;
 * the host-scroll listeners call scrollTo to keep the ad lined up with the screen.
 */
public class AdInnerInterstitalView extends ScrollView {

    /* Zone and Device id */
    private int Zone;
    /**
     * Advertising id from getWebAd, or "0" when it could not be read; it is null only until that
     * task finishes, and it goes into every request, tracker and exception report.
     */
    private String Andid;

    /**
     * Created only by setFullVideoAd for type 6; the type 6 branches of the scroll listeners start
     * and pause it, so they rely on show() having built it first.
     */
    private VideoView ivVideo;

    /**
     * Display size captured in setInnerInterstitalView; the scroll listeners and setActiveViewLog
     * read heightPixels from it, and they are registered only after that capture.
     */
    private DisplayMetrics metrics;

    /**
     * Two-element buffer for getLocationOnScreen, allocated by getInnerFullScreenAd; index 1 holds
     * this view's top edge in screen pixels.
     */
    private int[] localpoint;
    /**
     * Last position a scroll listener acted on, compared with the new one so the same position
     * does not trigger scrollTo twice.
     */
    private int lastPosition;
    /**
     * Scroll offset to apply: the view's top plus one screen height, so a view whose top is at 0
     * scrolls its inner layout down by exactly one screen and shows the middle third.
     */
    private int viewsite;
    /**
     * Pixels added to the inner layout's Y in setInnerInterstitalView; callers set it before
     * show() to shift the ad vertically.
     */
    public float AbsoluteErrorValueY;

    private float density;
    /**
     * True while a new active-view check may start; init sets it, a scroll listener clears it when
     * it starts setActiveViewLog, and the delayed check sets it back only if the ad has left the
     * viewable band.
     */
    private boolean checkActiveView;

    /**
     * Third-party click trackers from the latest third-party response; each click fires all of
     * them, and showing a new ad clears the list.
     */
    private ArrayList<String> clickTrackUrlArray=new ArrayList<String>();

    private AdInnerInterstitalViewListener madinnerinterstitalviewlistener;
    /**
     * Parsed ad response stored by setAd; show(), the click handlers and most trackers read
     * rdo.item, so they need a non-null result first.
     */
    private WebServiceDO.ResultDO rdo;
    /**
     * Bitmaps from DownloadTask in request order: index 0 is the banner, 1 the left button and 2
     * the right button, the order selectbuildTypeImageView reads.
     */
    private List<Bitmap> bitmapList;
    /**
     * Set by init; the WebView click handler changes this activity's requested orientation.
     */
    private Activity mActivity;
    /**
     * Host scroller found by ckAdParentStep2; only one of userscrollView and userlistView gets
     * set, and its scroll events drive this view.
     */
    private ScrollView userscrollView;
    private ListView userlistView;
    /**
     * Most recent prefetch task started by setAd.
     */
    private AsyncTask mMyTask;
    /**
     * GIF banner URL saved by setAd so show() can pass it to buildTypeGifView.
     */
    private String adGifImageUrl;

    /**
     * Set only by init; check_init, which show() calls for type 14, throws while it is false.
     */
    private boolean isInit=false; //是否INIT
    /**
     * When true, logs the raw JSON, each tracking URL and active-view sends, and turns on WebView
     * contents debugging.
     */
    public boolean outputDebugInfo; //輸出Clickforce log
    private static final String TAG="AdInnerInterstitalView";

    /**
     * The three standard View constructors only pass through; nothing is usable until init and
     * getInnerFullScreenAd have been called.
     */
    public AdInnerInterstitalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AdInnerInterstitalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdInnerInterstitalView(Context context) {
        super(context);
    }


    /**
     * 初始化
     * @param mActivity

     */
    public void init(Activity mActivity)
    {
        // The activity is kept for the WebView click handler, which resets its orientation.
        this.mActivity=mActivity;
        isInit=true;
        checkActiveView=true;
        // init also hands the fixed site value "firsttime" to postblueKai.
        postblueKai("firsttime");
    }

    /**
     * 檢查 Init.
     * @throws com.velvozo.ad.NoInitException
     */
    private void check_init() throws NoInitException {
        // show() calls this without a throws clause, so NoInitException is unchecked and the throw
        // reaches whoever called show().
        if(!isInit)
            throw new NoInitException();
    }

    /**
     *
     * @param zoneID 版位ID

     */
    public void getInnerFullScreenAd(int zoneID)
    {
        // Drops any earlier ad view before a new request starts; getWebAd clears again before its
        // task.
        removeAllViews();
        Zone = zoneID;

        // Fresh buffer for the scroll listeners, which write the view's screen location into it.
        localpoint = new int[2];

        getWebAd();
    }

    /**
     * 設定 listener
     * @param listener
     */
    public void setOnAdInnerInterstitalViewListener(AdInnerInterstitalViewListener listener)
    {
        // Null is allowed: every callback site checks for a listener before calling it.
        this.madinnerinterstitalviewlistener=listener;
    }

    /* Get AD ID */
    private void getWebAd() {

        removeAllViews();

        // Reads the advertising id on a worker thread because
        // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread;
        // onPostExecute then carries on on the main thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {

                AdvertisingIdClient.Info idInfo = null;

                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Each failure ends in "0": Play services missing or in need of repair, an
                // IOException, a null Info (whose getId call throws NullPointerException, caught
                // below), or a null id.
                String advertId = "0";

                try {
                    advertId = idInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }


                if(advertId==null)
                {
                    advertId="0";
                }
                return advertId;

            }

            @Override
            protected void onPostExecute(final String advertId) {

                // Andid must be stored before requestAd, which puts it on the request object and
                // in the query string.
                Andid=advertId;

                requestAd();

            }
        };
        task.execute();
    }

    /**
     * Builds the query suffix appended to the ad request: the adid pair first, then fourteen
     * DeviceInfo values, each put after an & exactly as DeviceInfo returns it. A null Andid sends
     * adid=0.
     */
    private String getConnParameter(Context context)

    {
        String adID;

        if (Andid==null)
        {
            adID = String.format("adid=%s", "0");		//預設為 0
        }
        else
        {
            adID = String.format("adid=%s", Andid);
        }

        DeviceInfo di =new DeviceInfo();

        String lat=di.getConnectionPara(context).lat;
        String lng=di.getConnectionPara(context).lng;
        String strTcn=di.getConnectionPara(context).strTcn;
        String net=di.getConnectionPara(context).net;
        String appID=di.getConnectionPara(context).appID;
        String osID=di.getConnectionPara(context).osID;
        String deviceID=di.getConnectionPara(context).deviceID;
        String ipsID=di.getConnectionPara(context).ipsID;
        String versionNum=di.getConnectionPara(context).versionNum;
        String deviceBrand=di.getConnectionPara(context).deviceBrand;
        String screenWidth=di.getConnectionPara(context).screenWidth;
        String screenHigh=di.getConnectionPara(context).screenHigh;
        String dip=di.getConnectionPara(context).dpi;

        String osVer=di.getConnectionPara(context).osVer;
        // The format string sets the query order, not the order the values are read: dpi comes
        // before strTcn, and osVer is last.
        return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s",
                adID,lat,lng,net,appID,osID,deviceID,ipsID,versionNum,deviceBrand,screenWidth,screenHigh,dip,strTcn,osVer);
    }


    /**
     * Sends the ad request through AdManage.webserviceConnect. The listener is attached before
     * execute so the reply reaches setAd. A reply of "error" or "error1" fails without parsing;
     * any other reply is parsed with AdManage.parserAd.
     */
    private void requestAd()
    {
        AdManage.webserviceConnect admanage=new AdManage.webserviceConnect(this.getContext());

        admanage.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(String requestResult) {

                if (requestResult.equals("error") || requestResult.equals("error1")) {
                    if(madinnerinterstitalviewlistener!=null)
                    {
                        madinnerinterstitalviewlistener.onFailToInnerFullAd();
                    }
                }
                else{
                    AdInnerInterstitalView.this.setAd(AdManage.parserAd(requestResult));

                }

            }

            @Override
            public void getOnRequestErrorURL(String errorUrl) {

                // A request error sends its error URL as type 5 feedback, which appends zone,
                // adid, app id, SDK version and OS version, and then reports failure.
                AdInnerInterstitalView.this.setFeebackTrack(5,errorUrl);
                if(madinnerinterstitalviewlistener!=null)
                {
                    madinnerinterstitalviewlistener.onFailToInnerFullAd();
                }

            }
        });

        // Zone and adid are also set on the connection object, apart from the query string built
        // below.
        admanage.setZoneId(String.valueOf(Zone));
        admanage.setAdid(String.valueOf(Andid));

        //取得機器參數
        String para=getConnParameter(this.getContext());

        // Example: zone 123 gives z=123 followed directly by the &-prefixed suffix from
        // getConnParameter.
        String requestUrl=String.format("https://ad.adserver.example/adserver/app.json?z=%s%s", String.valueOf(Zone),para);

        if(requestUrl.length()==0||requestUrl.length()<1)
        {
            String errorURL= MessageFormat.format(WebServiceDO.SERVER_Error_URL,"0","1");
            setFeebackTrack(5,errorURL);

            if(madinnerinterstitalviewlistener!=null)
            {
                madinnerinterstitalviewlistener.onFailToInnerFullAd();
            }
            return;
        }

        admanage.execute(requestUrl);
    }

    /**
     * Routes a parsed response. A null result sends a type 5 error with code "1" and fails. Result
     * "0" means no ad and fails. Otherwise bannerType picks what to prefetch before the listener
     * hears success, and an unknown type fails at once.
     */
    private void setAd(WebServiceDO.ResultDO pResult){

        //解析
        if(pResult!=null)
        {
            rdo=pResult;

            if(outputDebugInfo){
                // jsonValue is a static on webserviceConnect holding the raw reply.
                Log.d("AdInnerInterstitalView",AdManage.webserviceConnect.jsonValue);
            }

            if(rdo.result.equals("0")) //no ad
            {
                if(madinnerinterstitalviewlistener!=null)
                {
                    madinnerinterstitalviewlistener.onFailToInnerFullAd();
                }
                return;
            }
            else
            {

                switch(rdo.item.bannerType)
                {
                    // Type 6 needs three bitmaps (banner, left, right) whether or not the banner
                    // is a GIF; the GIF case also keeps the URL, because show() animates the
                    // banner from it and uses bitmaps 1 and 2 for the buttons.
                    case 6:
                        if(rdo.item.bannerImage.toLowerCase().contains(".gif"))
                        {
                            adGifImageUrl=rdo.item.bannerImage;
                            mMyTask = new DownloadTask().execute(rdo.item.bannerImage,rdo.item.leftImage,rdo.item.rightImage);
                        }
                        else {
                            mMyTask = new DownloadTask().execute(rdo.item.bannerImage,rdo.item.leftImage,rdo.item.rightImage);
                        }
                        break;

                    //Full Image No Vedio (Image Only)
                    case 13:
                        // Only mediaType "Image" is handled; any other value breaks out of the
                        // switch with no listener call.
                        if(rdo.item.mediaType.equals("Image"))
                        {
                            // For a GIF only an HTTP status check runs here; buildTypeGifView
                            // downloads the bytes later, so success only means the server answered
                            // 200.
                            if(rdo.item.bannerImage.toLowerCase().contains(".gif"))
                            {
                                adGifImageUrl=rdo.item.bannerImage;

                                mMyTask = new httpStatusCode().execute(adGifImageUrl);

                            }
                            else{
                                mMyTask = new DownloadTask().execute(rdo.item.bannerImage);
                            }
                        }
                        break;


                    // Type 14 carries its HTML in bannerImage, so there is nothing to prefetch and
                    // success is reported at once.
                    case 14:
                        if(madinnerinterstitalviewlistener!=null)
                        {
                            madinnerinterstitalviewlistener.onSuccessToInnerFullAd();
                        }
                        break;
                    default:

                        if(madinnerinterstitalviewlistener!=null)
                        {
                            madinnerinterstitalviewlistener.onFailToInnerFullAd();
                        }
                        return;
                }

            }

        }
        else
        {

            // Error code "1" marks a null parse result, where the download failures in the tasks
            // below use "2".
            String errorURL= MessageFormat.format(WebServiceDO.SERVER_Error_URL,"0","1");
            setFeebackTrack(5,errorURL);

            if(madinnerinterstitalviewlistener!=null)
            {
                madinnerinterstitalviewlistener.onFailToInnerFullAd();
            }

        }

    }

    /**
     * Downloads each URL in order into a list of bitmaps; onPostExecute succeeds only when the
     * list is as long as the URL count. Example: with three URLs where the second throws, two
     * bitmaps come back, 2 < 3, so the stored errorURL is sent as type 5 and the listener fails.
     */
    private class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {

        /**
         * Error URL of the last failed download, sent by onPostExecute.
         */
        String errorURL;
        int count;

        @Override
        protected void onPreExecute() {

        }

        // 另一條thread非同步
        @Override
        protected List<Bitmap> doInBackground(String... url) {

            // count is written here and read in onPostExecute; AsyncTask makes background results
            // visible to onPostExecute.
            count=url.length;

            HttpURLConnection conn = null;
            List<Bitmap> list = new ArrayList<Bitmap>();

            for(int i=0; i<count; i++) {

                try {
                    // An empty URL ends the loop and returns what was fetched so far; the shorter
                    // list then counts as a failure.
                    if(url[i].length()==0||url[i].length()<1)
                    {
                        return list;
                    }

                    URL currentURL = new URL(url[i]);

                    conn = (HttpURLConnection) currentURL.openConnection();
                    conn.setDoInput(true);
                    conn.connect();

                    InputStream input = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode; that null is still
                    // added and counts toward the size check.
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    list.add(bitmap);
                }
                catch (IOException e)
                {

                    // p has its colons replaced by commas, and error code "2" marks a failed
                    // download; the loop goes on to the next URL after this catch.
                    errorURL= MessageFormat.format(WebServiceDO.SERVER_Error_URL,rdo.item.p.replace(":", ","),"2");


                    // Builds a report for AdManage.sendException: a header of ADID, P, SDK
                    // version, device name and OS release, a separator line, then the full stack
                    // trace captured through a CharArrayWriter.
                    AdManage admanage=new AdManage();



                    if(String.valueOf(Zone).length()<1)
                    {
                        Zone=0;
                    }

                    // A blank adid is reported as "0"; this writes the shared field.
                    if(Andid.length()<1)
                    {
                        Andid="0";
                    }

                    String sdkVer="3.1.0";
                    String deviceModel = DeviceInfo.getDeviceName();
                    if(deviceModel==null)
                    {
                        deviceModel="No Data";
                    }
                    else if(deviceModel.length()<0)
                    {
                        deviceModel="No Data";
                    }

                    String osVer=android.os.Build.VERSION.RELEASE;
                    if(osVer==null)
                    {
                        osVer="No Data";
                    }
                    else if(osVer.length()<0)
                    {
                        osVer="No Data";
                    }

                    String combination=String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,sdkVer,deviceModel,osVer);

                    CharArrayWriter cw = new CharArrayWriter();
                    PrintWriter w = new PrintWriter(cw);
                    e.printStackTrace(w);
                    w.close();

                    String exceptionText = String.format("%s\n%s",combination,cw.toString());

                    // The last argument names the class caught, which tells this report apart from
                    // the generic Exception report below.
                    admanage.sendException(String.valueOf(Zone),Andid,exceptionText,"IOException");
                }
                catch (Exception e) {
                    // Same report as the IOException branch, tagged "Exception" instead.
                    errorURL= MessageFormat.format(WebServiceDO.SERVER_Error_URL,rdo.item.p.replace(":", ","),"2");

                    AdManage admanage=new AdManage();



                    if(String.valueOf(Zone).length()<1)
                    {
                        Zone=0;
                    }

                    if(Andid.length()<1)
                    {
                        Andid="0";
                    }

                    String sdkVer="3.1.0";
                    String deviceModel =DeviceInfo.getDeviceName();
                    if(deviceModel==null)
                    {
                        deviceModel="No Data";
                    }
                    else if(deviceModel.length()<0)
                    {
                        deviceModel="No Data";
                    }

                    String osVer=android.os.Build.VERSION.RELEASE;
                    if(osVer==null)
                    {
                        osVer="No Data";
                    }
                    else if(osVer.length()<0)
                    {
                        osVer="No Data";
                    }

                    String combination=String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,sdkVer,deviceModel,osVer);

                    CharArrayWriter cw = new CharArrayWriter();
                    PrintWriter w = new PrintWriter(cw);
                    e.printStackTrace(w);
                    w.close();

                    String exceptionText = String.format("%s\n%s",combination,cw.toString());

                    admanage.sendException(String.valueOf(Zone),Andid,exceptionText,"Exception");
                }
                finally {
                    // The connection is closed after every URL, failed ones included, before the
                    // next one opens.
                    if(conn !=null)
                        conn.disconnect();
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Bitmap> result) {

            // Fewer bitmaps than URLs means a download failed or stopped early.
            if(result.size()<count)
            {

                setFeebackTrack(5,errorURL);
                if(madinnerinterstitalviewlistener!=null)
                {
                    madinnerinterstitalviewlistener.onFailToInnerFullAd();
                }
                return;
            }


            // Bitmaps are kept only on full success, so show() never reads a partial list from
            // this task.
            bitmapList = result;

            // getAD Bitmap
            if (madinnerinterstitalviewlistener!=null)
            {
                madinnerinterstitalviewlistener.onSuccessToInnerFullAd();

            }
        }
    }

    /**
     * Only checks that the GIF URL answers. The result is the HTTP status code, 0 for an empty
     * URL, or -1 if connecting throws; onPostExecute treats 200 as success and every other value,
     * 0 and -1 included, as failure.
     */
    private class httpStatusCode extends AsyncTask<String , Integer , Integer >
    {

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Integer  doInBackground(String ... url) {

            HttpURLConnection conn=null;
            int responseCode=-1;

            try
            {

                if(url[0].length()==0||url[0].length()<1)
                {
                    return 0;
                }

                URL currentURL = new URL(url[0]);
                conn = (HttpURLConnection) currentURL.openConnection();
                conn.setDoInput(true);
                conn.connect();

                conn.connect();
                // getResponseCode reads the status and headers; the body is not read here.
                responseCode = conn.getResponseCode();
            }
            catch (IOException e)
            {

                // Same report as in DownloadTask; the returned status stays -1.
                AdManage admanage=new AdManage();



                if(String.valueOf(Zone).length()<1)
                {
                    Zone=0;
                }

                if(Andid.length()<1)
                {
                    Andid="0";
                }

                String sdkVer="3.1.0";
                String deviceModel = DeviceInfo.getDeviceName();
                if(deviceModel==null)
                {
                    deviceModel="No Data";
                }
                else if(deviceModel.length()<0)
                {
                    deviceModel="No Data";
                }

                String osVer=android.os.Build.VERSION.RELEASE;
                if(osVer==null)
                {
                    osVer="No Data";
                }
                else if(osVer.length()<0)
                {
                    osVer="No Data";
                }

                String combination=String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,sdkVer,deviceModel,osVer);

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();

                String exceptionText = String.format("%s\n%s",combination,cw.toString());

                admanage.sendException(String.valueOf(Zone),Andid,exceptionText,"IOException");
            }

            catch (Exception e) {

                // Same report tagged "Exception" for any other failure; the returned status stays
                // -1.
                AdManage admanage=new AdManage();



                if(String.valueOf(Zone).length()<1)
                {
                    Zone=0;
                }

                if(Andid.length()<1)
                {
                    Andid="0";
                }

                String sdkVer="3.1.0";
                String deviceModel = DeviceInfo.getDeviceName();
                if(deviceModel==null)
                {
                    deviceModel="No Data";
                }
                else if(deviceModel.length()<0)
                {
                    deviceModel="No Data";
                }

                String osVer=android.os.Build.VERSION.RELEASE;
                if(osVer==null)
                {
                    osVer="No Data";
                }
                else if(osVer.length()<0)
                {
                    osVer="No Data";
                }

                String combination=String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,sdkVer,deviceModel,osVer);

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();

                String exceptionText = String.format("%s\n%s",combination,cw.toString());

                admanage.sendException(String.valueOf(Zone),Andid,exceptionText,"Exception");
            }
            finally
            {
                if(conn!=null)
                    conn.disconnect();
            }


            return responseCode;
        }
        @Override
        protected void onPostExecute(Integer result)
        {

            // result is unboxed and compared with 200.
            if(result==HttpURLConnection.HTTP_OK)
            {
                if(madinnerinterstitalviewlistener!=null)
                {
                    madinnerinterstitalviewlistener.onSuccessToInnerFullAd();
                }
            }
            else {
                if(madinnerinterstitalviewlistener!=null)
                {
                    madinnerinterstitalviewlistener.onFailToInnerFullAd();
                }
            }
        }
    }

    //Create Ad
    public void show() {

        // Builds and attaches the view for the cached response. Call it only after
        // onSuccessToInnerFullAd, since it reads rdo and, for types 6 and 13, bitmapList or
        // adGifImageUrl. Any other bannerType adds nothing.
        int mType=rdo.item.bannerType;

        if(mType==14) {

            View vBanner = null;

            vBanner=buildFullWebViewAd();

            setInnerInterstitalView(vBanner);

            // For type 14 the init check comes after the view is attached, so a missing init
            // throws with the ad already added.
            check_init();

        }
        else if(mType==13){

            View vBanner=null;

            // Mirrors the choice made in setAd: a .gif banner is animated from adGifImageUrl, and
            // otherwise bitmap 0 is used.
            if(rdo.item.bannerImage.toLowerCase().contains(".gif"))
            {
                vBanner=buildTypeGifView(adGifImageUrl);

            }
            else{
                vBanner=selectbuildTypeImageView(0);
            }

            setInnerInterstitalView(vBanner);

        }
        else if(mType==6)
        {

            View vBanner=null;
            View vLeft=null;
            View vRight=null;

            if(rdo.item.bannerImage.toLowerCase().contains(".gif"))
            {
                vBanner=buildTypeGifView(adGifImageUrl);
                vLeft=selectbuildTypeImageView(1);
                vRight=selectbuildTypeImageView(2);
            }
            else {
                vBanner=selectbuildTypeImageView(0);
                vLeft=selectbuildTypeImageView(1);
                vRight=selectbuildTypeImageView(2);
            }

            // Type 6 wraps the banner and both buttons in the video layout before the common
            // placement step.
            View adBanner=setFullVideoAd(vBanner,vLeft,vRight);
            setInnerInterstitalView(adBanner);

        }
    }



    /**
     * Builds the corner icon. It returns an ImageView in every case, so the callers' null checks
     * always pass. A picture is set only when iconDisplay is "1": the bundled logo for an empty
     * icon URL, otherwise an async download.
     */
    private View getFactoryIcon(WebServiceDO.ItemDO Item,View v)
    {
        ImageView ivFactoryIcon = new ImageView(getContext());

        if(Item.iconDisplay.equals("1"))
        {
            if(Item.icon.equals(""))
                loadBitmapFromSrc(ivFactoryIcon,AdImage.mfLogo());
            else
                downloadAndDisplayImage(Item.icon,ivFactoryIcon);
        }

        // A tap opens a fixed site; FLAG_ACTIVITY_NEW_TASK is needed because getContext() need not
        // be an Activity.
        ivFactoryIcon.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {

                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.adsdk.example"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);

                }
                catch (ActivityNotFoundException e)
                {
                    // A missing browser or any other failure goes to sendException with the stack
                    // trace alone, without the device header used elsewhere.
                    AdManage adManage=new AdManage();


                    if(String.valueOf(Zone).length()<1)
                    {
                        Zone=0;
                    }

                    if(Andid.length()<1)
                    {
                        Andid="0";
                    }

                    CharArrayWriter cw = new CharArrayWriter();
                    PrintWriter w = new PrintWriter(cw);
                    e.printStackTrace(w);
                    w.close();

                    String exceptionText = cw.toString();

                    adManage.sendException(String.valueOf(Zone),Andid,exceptionText,"ActivityNotFoundException");

                }
                catch (Exception e)
                {

                    AdManage adManage=new AdManage();


                    if(String.valueOf(Zone).length()<1)
                    {
                        Zone=0;
                    }

                    if(Andid.length()<1)
                    {
                        Andid="0";
                    }

                    CharArrayWriter cw = new CharArrayWriter();
                    PrintWriter w = new PrintWriter(cw);
                    e.printStackTrace(w);
                    w.close();

                    String exceptionText = cw.toString();

                    adManage.sendException(String.valueOf(Zone),Andid,exceptionText,"Exception");
                }

            }

        });

        return ivFactoryIcon;
    }


    /* Gif View */
    private View buildTypeGifView(String gifImageUrl)
    {
        // Shows the GIF by downloading its bytes asynchronously; the view is returned empty and
        // starts animating in onPostExecute, which runs on the main thread.
        final GifImageView gifImageView = new GifImageView(getContext());

        GifDataDownloader downloader = new GifDataDownloader() {

            @Override
            protected void onPostExecute(final byte[] result) {
                gifImageView.setBytes(result);

                gifImageView.startAnimation();
            }
        };

        downloader.execute(gifImageUrl);
        // Id 1 is shared with the image and WebView banners, so the icon's ALIGN_RIGHT and
        // ALIGN_BOTTOM rules can target whichever banner is shown.
        gifImageView.setId(1);
        gifImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // A tap opens only when bannerUrlType is "2" and bannerUrl is not the literal
                // string "null"; any other type ignores taps.
                if(rdo.item.bannerUrlType!=null){

                    if(rdo.item.bannerUrlType.equals("2"))
                    {
                        if(!rdo.item.bannerUrl.equals("null"))
                            onClickAd(rdo.item.bannerUrl);
                    }

                }

            }

        });
        gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        return gifImageView;
    }

    /**
     * Maps 0, 1 and 2 to the banner, left and right bitmaps, with view ids 1, 2 and 3 and their
     * own click URLs; any other index gives null. Index 1 or 2 needs the three-bitmap list of type
     * 6.
     */
    private View selectbuildTypeImageView(int imgNb)
    {
        switch (imgNb) {
            case 0:
                return buildTypeImageView(bitmapList.get(imgNb), 1, rdo.item.bannerUrl);
            case 1:
                return buildTypeImageView(bitmapList.get(imgNb), 2, rdo.item.leftUrl);
            case 2:
                return buildTypeImageView(bitmapList.get(imgNb), 3, rdo.item.rightUrl);
            default:
                return null;
        }
    }


    /**
     * Each image keeps its own click URL, but the bannerUrlType gate always comes from the item,
     * so a type other than "2" disables all three images.
     */
    private View buildTypeImageView(Bitmap bitmap, int id, final String clickurl){

        ImageView iv =new ImageView(getContext());

        iv.setImageBitmap(bitmap);
        iv.setId(id);
        iv.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {

                if(rdo.item.bannerUrlType!=null){

                    if(rdo.item.bannerUrlType.equals("2"))
                    {
                        if(!clickurl.equals("null"))
                            onClickAd(clickurl);
                    }

                }

            }

        });

        // FIT_XY stretches the bitmap to whatever size the layout params set later, without
        // keeping its aspect ratio.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        return iv;
    }


    /**
     * Creates the HTML view for type 14: scripting and DOM storage on, zoom controls hidden, and a
     * wide viewport with overview mode so the page fits the view width.
     */
    private View buildFullWebViewAd()
    {

        WebView wv =new WebView(getContext());
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.getSettings().setJavaScriptEnabled(true);

        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setDisplayZoomControls(false);

        if (outputDebugInfo) {
            // setWebContentsDebuggingEnabled is static, so this enables debugging for every
            // WebView in the app process, not only this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (rdo.item.bannerType == 14)
                {

                    // clickMarco "0" sends any tapped link to the configured bannerUrl, while any
                    // other value opens the link the page asked for. Both paths reset mActivity's
                    // orientation, so init must have run.
                    if (rdo.item.clickMarco.equals("0")) {

                        onClickAd(rdo.item.bannerUrl);

                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                    } else {

                        onClickAd(url);

                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
                return true;
            }

        });

        if (rdo.item.bannerType == 14) {

            // Wraps the ad markup in a page with a device-width viewport and zero body margins;
            // for example, markup <div>x</div> ends up between <body> and </body> after the head.
            String startTag = "<html>";
            String head = "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />  <style> body{ padding: 0; margin: 0; }  </style></head><body>";
            String htmlText = rdo.item.bannerImage;
            String closedTag = "</body></html>";

            String changeFontHtml = startTag + head + htmlText + closedTag;

            // A null base URL makes the page load as about:blank.
            wv.loadDataWithBaseURL(null, changeFontHtml, "text/html; charset=utf-8", "UTF-8", null);
        }

        wv.setId(1);

        return wv;

    }

    /**
     * Lays out the type 6 dialog in a RelativeLayout: the banner centred, a VideoView over its
     * lower part, a mute button at the video's corner, the icon at the banner's bottom right, and
     * left and right buttons near the bottom. Other banner types return null.
     */
    private View setFullVideoAd(View adBanner, View leftBtnImg, View rightBtnImg) {

        View showview = null;
        View vLeft = leftBtnImg, vRight = rightBtnImg;

        if (rdo.item.bannerType == 6) {
            int bannerLayoutWidth = 0,bannerLayoutHeight=0;
            double bannerTimes = 0.8;
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);

            // The banner keeps a 320:480 shape at 80% of the shorter side. Portrait 1080x1920:
            // width (int)(1080*0.8)=864, height 864*480/320=1296. Landscape 1920x1080: height 864,
            // width 864*320/480=576. A square screen matches neither branch and leaves both at 0.
            if (metrics.widthPixels > metrics.heightPixels) {
                bannerLayoutWidth = ((int) (metrics.heightPixels * bannerTimes)) * 320 / 480;
                bannerLayoutHeight = (int) (metrics.heightPixels * bannerTimes);
            } else if (metrics.widthPixels < metrics.heightPixels) {
                bannerLayoutWidth = (int) (metrics.widthPixels * bannerTimes);
                bannerLayoutHeight = ((int) (metrics.widthPixels * bannerTimes)) * 480 / 320;
            }

            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(bannerLayoutWidth,bannerLayoutHeight);
            rllp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
            RelativeLayout rlDialog = new RelativeLayout(getContext());
            rlDialog.addView(adBanner,rllp);

            // Video Ad
            ivVideo = new VideoView(getContext());

            // The video is 40% of the banner height, with its top 80% of the banner height above
            // the banner's bottom edge. Portrait numbers: (1920-1296)/2=312, 1920-312=1608,
            // 1608-(int)1036.8=572, so vtop=572, vleft=(1080-864)/2=108, height (int)518.4=518.
            RelativeLayout.LayoutParams rllpVideo = new RelativeLayout.LayoutParams(bannerLayoutWidth,(int)(bannerLayoutHeight*0.4));
            int vtop = metrics.heightPixels-((metrics.heightPixels-bannerLayoutHeight)/2)-(int)(bannerLayoutHeight*0.8);
            int vleft = (metrics.widthPixels-bannerLayoutWidth)/2;
            int vright = (metrics.widthPixels-bannerLayoutWidth)/2;
            int vbottom = 0;
            rllpVideo.setMargins(vleft,vtop,vright,vbottom);
            rlDialog.addView(ivVideo,rllpVideo);
            Uri video = Uri.parse(rdo.item.videoUrl);

            ivVideo.setVideoURI(video);

            // AdVideoView prepares playback on ivVideo from the ad data, and setMutButton returns
            // the view added below as the mute control.
            AdVideoView adVideoView =new AdVideoView(getContext());
            adVideoView.setPlayVideoURL(ivVideo,rdo);


            // The mute button is 13% by 13.5% of the banner width, inset 3% from the video's
            // top-left: with 864 that is 112x116 at left 108+25=133, top 572+25=597.
            RelativeLayout.LayoutParams rllpMute = new RelativeLayout.LayoutParams((int)(bannerLayoutWidth*0.13),(int)(bannerLayoutWidth*0.135));
            int mtop = vtop + (int)(bannerLayoutWidth*0.03);
            int mleft = vleft + (int)(bannerLayoutWidth*0.03);
            int mright = vright;
            int mbottom = 0;
            rllpMute.setMargins(mleft,mtop,mright,mbottom);
            rlDialog.addView(adVideoView.setMutButton(),rllpMute);

            View vFactoryIcon=getFactoryIcon(rdo.item,adBanner);

            if(vFactoryIcon!=null) {
                // The icon is a square of 6% of the banner width, 51 px for 864, aligned by the
                // banner's id.
                RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06), (int) (bannerLayoutWidth * 0.06));
                rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
                rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
                rlDialog.addView(vFactoryIcon, rllpIcon);
            }



            if(vLeft!=null)
            {
                RelativeLayout.LayoutParams rllpLeft = new RelativeLayout.LayoutParams((int)(bannerLayoutWidth*0.4),(int)(bannerLayoutHeight*0.12));
                // Both buttons are 40% of the banner width by 12% of its height and share a top
                // 40% of the banner height above its bottom: 1608-518=1090. The left one starts
                // 93% of the width left of the banner's right edge: 972-803=169.
                int vLtop = metrics.heightPixels-((metrics.heightPixels-bannerLayoutHeight)/2)-(int)(bannerLayoutHeight*0.4);
                int vLleft = metrics.widthPixels-((metrics.widthPixels-bannerLayoutWidth)/2)-(int)(bannerLayoutWidth*0.93);
                int vLright = 0;
                int vLbottom = 0;
                rllpLeft.setMargins(vLleft,vLtop,vLright,vLbottom);
                rlDialog.addView(vLeft,rllpLeft);

            }

            if(vRight!=null)
            {
                RelativeLayout.LayoutParams rllpRight = new RelativeLayout.LayoutParams((int)(bannerLayoutWidth*0.4),(int)(bannerLayoutHeight*0.12));
                int RLtop = metrics.heightPixels-((metrics.heightPixels-bannerLayoutHeight)/2)-(int)(bannerLayoutHeight*0.4);
                // The right one starts 46% left of that edge: 972-397=575, leaving a gap after the
                // left button, which ends at 169+345=514.
                int RLleft = metrics.widthPixels-((metrics.widthPixels-bannerLayoutWidth)/2)-(int)(bannerLayoutWidth*0.46);
                int RLright = 0;
                int RLbottom = 0;
                rllpRight.setMargins(RLleft,RLtop,RLright,RLbottom);
                rlDialog.addView(vRight,rllpRight);
            }

            showview = rlDialog;
        }

        return showview;
    }

    /**
     * Sets a ready bitmap directly; used for the bundled logo.
     */
    private void loadBitmapFromSrc(ImageView iv, Bitmap imageCode) {

        iv.setImageBitmap(imageCode);

    }

    /**
     * Downloads on a worker thread and sets the image on the main thread; an empty URL or failed
     * load leaves the view as it was. The url of the enclosing call is used, and the execute
     * arguments are ignored.
     */
    private void downloadAndDisplayImage(final String url, final ImageView imageView) {
        final AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Bitmap doInBackground(String... uri) {

                if(url.length()==0||url.length()<1)
                {
                    return null;
                }

                return loadImage(url);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {

                if (bitmap == null)
                    return;

                imageView.setImageBitmap(bitmap);
            }
        };
        task.execute();
    }

    //建立Bitmap
    private static Bitmap loadImage(final String url) {
        try{
            if(url.length()==0||url.length()<1)
            {
                return null;
            }

            final URL imgurl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imgurl.openConnection();

            conn.setDoInput(true);
            conn.connect();

            InputStream input = conn.getInputStream();
            return BitmapFactory.decodeStream(input);
        }
        catch (Exception e) {//捕捉異常
            e.printStackTrace();//輸出異常
            return null;

        }
    }

    /**
     * Opens the URL with ACTION_VIEW first; tracking and the callback follow only if startActivity
     * does not throw. On success it sends a type 3 click, the DMP click and every stored
     * third-party click tracker, then calls onClickToInnerFullAd.
     */
    private void onClickAd(final String url) {

        Intent i;

        try {

            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getContext().startActivity(i);

            setFeebackTrack(3,"");

            velvozoDMP_URL(2);
            setThirdPatryClickTrackUrl();

            if(this.madinnerinterstitalviewlistener!=null){
                madinnerinterstitalviewlistener.onClickToInnerFullAd();
            }

        }
        catch (ActivityNotFoundException e)
        {
            // If no app can open the URL, nothing is tracked and the listener is not told; the
            // failure goes to sendException with the device header and stack trace.
            AdManage adManage=new AdManage();


            if(String.valueOf(Zone).length()<1)
            {
                Zone=0;
            }

            if(Andid.length()<1)
            {
                Andid="0";
            }

            String sdkVer="3.1.0";
            String deviceModel = DeviceInfo.getDeviceName();
            if(deviceModel==null)
            {
                deviceModel="No Data";
            }
            else if(deviceModel.length()<0)
            {
                deviceModel="No Data";
            }

            String osVer=android.os.Build.VERSION.RELEASE;
            if(osVer==null)
            {
                osVer="No Data";
            }
            else if(osVer.length()<0)
            {
                osVer="No Data";
            }

            String combination=String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,sdkVer,deviceModel,osVer);

            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter(cw);
            e.printStackTrace(w);
            w.close();

            String exceptionText = String.format("%s\n%s",combination,cw.toString());

            adManage.sendException(String.valueOf(Zone),Andid,exceptionText,"ActivityNotFoundException");

        }
        catch (Exception e)
        {
            AdManage adManage=new AdManage();

            if(String.valueOf(Zone).length()<1)
            {
                Zone=0;
            }

            if(Andid.length()<1)
            {
                Andid="0";
            }

            String sdkVer="3.1.0";
            String deviceModel = DeviceInfo.getDeviceName();
            if(deviceModel==null)
            {
                deviceModel="No Data";
            }
            else if(deviceModel.length()<0)
            {
                deviceModel="No Data";
            }

            String osVer=android.os.Build.VERSION.RELEASE;
            if(osVer==null)
            {
                osVer="No Data";
            }
            else if(osVer.length()<0)
            {
                osVer="No Data";
            }

            String combination=String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,sdkVer,deviceModel,osVer);

            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter(cw);
            e.printStackTrace(w);
            w.close();

            String exceptionText = String.format("%s\n%s",combination,cw.toString());

            adManage.sendException(String.valueOf(Zone),Andid,exceptionText,"Exception");
        }

    }

    /**
     * Sizes the ad view for its type, then places it centred in a layout three screens tall inside
     * this screen-high ScrollView. After attaching, it starts the search for the host scroller and
     * fires the impression trackers, the DMP impression, the third-party trackers and postblueKai.
     */
    private void setInnerInterstitalView(View adFullBanner) {

            View showview = null;
            View icon = null;

            // this.metrics is set before the branches because type 13 and the code after the
            // branches read it.
            metrics = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

            if (rdo.item.bannerType == 14) {

                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) getContext().getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

                float mDensity = metrics.density;
                // Type 14 uses a fixed 320x480 dp box; at density 3 that is 960x1440 px.
                int bannerLayoutWidth = (int) (320 * mDensity);
                int bannerLayoutHeight = (int) (480 * mDensity);

                RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);
                ViewGroup.LayoutParams imgllp = new ViewGroup.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);
                adFullBanner.setLayoutParams(imgllp);
                if (rdo.item.clickMarco.equals("1")) {
                    View clickV = new View(this.getContext());
                    clickV.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (rdo.item.bannerUrlType != null) {

                                if (rdo.item.bannerUrlType.equals("2")) {
                                    onClickAd(rdo.item.bannerUrl);
                                }

                            }

                        }

                    });

                    int click_Top = 0;
                    int click_Left = 0;
                    int click_Right = 0;
                    int click_Bottom = 0;
                    rllp.setMargins(click_Left, click_Top, click_Right, click_Bottom);
                    clickV.setLayoutParams(rllp);
                }
                showview = adFullBanner;

                View vFactoryIcon = getFactoryIcon(rdo.item, adFullBanner);

                if (vFactoryIcon != null) {
                    // The icon is a square of 6% of the box width, aligned to the banner's bottom
                    // right through its id 1.
                    RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06), (int) (bannerLayoutWidth * 0.06));
                    rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adFullBanner.getId());
                    rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adFullBanner.getId());
                    vFactoryIcon.setLayoutParams(rllpIcon);
                    icon = vFactoryIcon;
                }


            } else if (rdo.item.bannerType == 13) {

                int bannerLayoutWidth = 0, bannerLayoutHeight = 0;
                double bannerTimes = 0.8;

                // Same 320:480 sizing as setFullVideoAd; on a square screen both sizes stay 0.
                if (this.metrics.widthPixels > this.metrics.heightPixels) {
                    bannerLayoutWidth = ((int) (this.metrics.heightPixels * bannerTimes)) * 320 / 480;
                    bannerLayoutHeight = (int) (this.metrics.heightPixels * bannerTimes);
                } else if (this.metrics.widthPixels < this.metrics.heightPixels) {
                    bannerLayoutWidth = (int) (this.metrics.widthPixels * bannerTimes);
                    bannerLayoutHeight = ((int) (this.metrics.widthPixels * bannerTimes)) * 480 / 320;
                }

                ViewGroup.LayoutParams imagellp = new ViewGroup.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);

                adFullBanner.setLayoutParams(imagellp);

                View vFactoryIcon = getFactoryIcon(rdo.item, adFullBanner);
                if (vFactoryIcon != null) {
                    RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06), (int) (bannerLayoutWidth * 0.06));
                    rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adFullBanner.getId());
                    rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adFullBanner.getId());
                    vFactoryIcon.setLayoutParams(rllpIcon);
                }
                showview = adFullBanner;
                icon = vFactoryIcon;
            } else if (rdo.item.bannerType == 6) {
                // Focus is taken off the VideoView so it does not hold focus inside this scroll
                // view.
                ivVideo.setFocusable(false);
                ivVideo.setFocusableInTouchMode(false);
                ivVideo.clearFocus();
                showview = adFullBanner;

            }


        Log.e("Density",""+this.metrics.density);


        density=metrics.density;

        // This view is one screen high and the inner layout below is three, so the scroll range is
        // two screens.
        LinearLayout.LayoutParams lllp =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lllp.height=this.metrics.heightPixels;
        this.setLayoutParams(lllp);

        RelativeLayout rlayout=new RelativeLayout(getContext());
        RelativeLayout.LayoutParams scllp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

        // For example, a 1920 px screen gives a 5760 px inner layout.
        scllp.height=this.metrics.heightPixels * 3;
        rlayout.setLayoutParams(scllp);
        // CENTER gravity puts the ad in the middle third: a 1296 px ad in 5760 px has its top at
        // (5760-1296)/2=2232.
        rlayout.setGravity(Gravity.CENTER);
        rlayout.addView(showview);

        // The icon is added only for iconDisplay "1" and after the ad, so it draws on top; type 6
        // never sets icon here because its icon is already inside the dialog.
        if(null != icon && "1".equals(rdo.item.iconDisplay)) {
            icon.bringToFront();
            rlayout.addView(icon);
        }

        this.setVerticalScrollBarEnabled(false);
        this.addView(rlayout);

        // Applies the caller's vertical offset on top of the layout position.
        rlayout.setY(rlayout.getY() + AbsoluteErrorValueY);

        // The host search waits for the first scroll event in the view tree, so no viewability
        // check runs until then.
        ckAdParentStep1(this);

        //call track
        setFeebackTrack(1,rdo.item.impTarck);
        setFeebackTrack(2,"");
        //call DMP
        velvozoDMP_URL(1);
        //call third party track
        setThirdPartyTrackUrl();

        postblueKai(rdo.item.bluekaiValue);
    }

    /**
     * Keeps the ad window pinned while the host ScrollView scrolls, using the host's
     * OnScrollChangeListener on API 23 and up and a tree observer below that. With the view's
     * screen top y, it calls scrollTo(0, y + H) while y is within one screen of the top. The ad
     * counts as viewable when the scroll lies between H/2 and 1.5H, that is, y between -H/2 and
     * H/2.
     */
    private void onScrollviewChange(View imview) {

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            userscrollView.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX,
                                           int oldScrollY) {

                    getLocationOnScreen(localpoint);
                    viewsite = localpoint[1] + metrics.heightPixels;

                    // Example with H=1920: y=-500 gives viewsite 1420, inside (960, 2880), so the
                    // ad is viewable; y=-1000 gives 920, outside, and a type 6 video pauses.
                    if(localpoint[1] != lastPosition && ((-1) * metrics.heightPixels) < localpoint[1] && localpoint[1] < metrics.heightPixels) {
                        scrollTo(0, viewsite); // Adjust inner Ad view according to current position on screen

                        lastPosition = localpoint[1];

                        // Check if viewable more than 50% then track Active View.
                        if (getScrollY() < metrics.heightPixels + (metrics.heightPixels / 2) &&
                                getScrollY() > metrics.heightPixels / 2)
                        {
                            // Type 6 sends no active view; it plays its video while viewable and
                            // pauses it otherwise.
                            if (checkActiveView == true && 6 != rdo.item.bannerType)
                            {
                                setActiveViewLog();
                                checkActiveView = false;
                            }

                            if(6 == rdo.item.bannerType) ivVideo.start();
                        } else if (6 == rdo.item.bannerType) ivVideo.pause();
                    }
                }
            });
        }
        else{
            userscrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    getLocationOnScreen(localpoint);
                    viewsite = localpoint[1] + metrics.heightPixels;

                    // This branch uses inclusive bounds and remembers viewsite rather than y.
                    if(((-1) * metrics.heightPixels) <= localpoint[1] && localpoint[1] <= metrics.heightPixels && lastPosition != viewsite) {

                        lastPosition = viewsite;
                        scrollTo(0, viewsite); // Adjust inner Ad view according to current position on screen

                        // Check if viewable more than 50% then track Active View.
                        if (getScrollY() < metrics.heightPixels + (metrics.heightPixels / 2) &&
                                getScrollY() > metrics.heightPixels / 2)
                        {
                            if (checkActiveView == true && 6 != rdo.item.bannerType)
                            {
                                setActiveViewLog();
                                checkActiveView = false;
                            }

                            if(6 == rdo.item.bannerType) ivVideo.start();
                        } else if (6 == rdo.item.bannerType) ivVideo.pause();
                    }
                }
            });
        }

        // A touch listener that returns true consumes touches reaching this view itself, so the
        // user cannot drag its scroll; only the listeners move it.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;

            }

        });
    }

    /**
     * Same pinning for a host ListView, but the decision uses this view's getY() within its parent
     * instead of its location on screen.
     */
    private void onListviewChange(View imview) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            userlistView.setOnScrollChangeListener(new OnScrollChangeListener()
            {
                int thisY;
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX,
                                           int oldScrollY)
                {
                    Log.e("Inner",getY()+"");
                    getLocationOnScreen(localpoint);
                    thisY = (int)getY();
                    Log.i("thisY",""+localpoint[1]);
                    viewsite = thisY + metrics.heightPixels;

                    // Example with H=1920: getY()=300 gives viewsite 2220, which is scrolled to,
                    // and 2220 lies inside (960, 2880), so the ad counts as viewable.
                    if (viewsite != lastPosition && ((-1) * metrics.heightPixels) < thisY && thisY < metrics.heightPixels) {
                        scrollTo(0, viewsite); // Adjust inner Ad view according to current position on screen

                        lastPosition = thisY;

                        // Check if viewable more than 50% then track Active View.
                        if (getScrollY() < metrics.heightPixels + (metrics.heightPixels / 2) &&
                                getScrollY() > metrics.heightPixels / 2)
                        {
                            if (checkActiveView == true && 6 != rdo.item.bannerType)
                            {
                                setActiveViewLog();
                                checkActiveView = false;
                            }

                            if(6 == rdo.item.bannerType) ivVideo.start();
                        } else if (6 == rdo.item.bannerType) ivVideo.pause();
                    }
                }
            });
        }
        else {

            userlistView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
            {
                int thisY;
                @Override
                public void onScrollChanged()
                {
                    getLocationOnScreen(localpoint);
                    thisY = (int)getY();

                    viewsite = thisY + metrics.heightPixels;

                    if(((-1) * metrics.heightPixels) <= thisY && thisY <= metrics.heightPixels && lastPosition != viewsite) {
                        lastPosition = viewsite;
                        scrollTo(0, viewsite); // Adjust inner Ad view according to current position on screen

                        // Check if viewable more than 50% then track Active View.
                        if (getScrollY() < metrics.heightPixels + (metrics.heightPixels / 2) &&
                                getScrollY() > metrics.heightPixels / 2)
                        {
                            if (checkActiveView == true && 6 != rdo.item.bannerType)
                            {
                                setActiveViewLog();
                                checkActiveView = false;
                            }

                            if(6 == rdo.item.bannerType) ivVideo.start();
                        } else if (6 == rdo.item.bannerType) ivVideo.pause();
                    }
                }
            });
        }
    }

    /**
     * Builds one tracking URL by type and passes it to onTrackurl: 1 appends &d=2 to the given
     * URL; 2 and 3 build the view and click receiver URLs from p (colons to commas), adid, a fixed
     * gl of 0,0, brand, OS release, network and strTcn; 4 builds the active-view URL with the raw
     * p; 5 appends zone, adid, app id, SDK version and OS version to the given error URL.
     */
    private void setFeebackTrack(int type,String url) {

        DeviceInfo deviceInfo=new DeviceInfo();

        String strOSVersion =android.os.Build.VERSION.RELEASE;
        String strBrand= Build.BRAND;
        // rdo is null when an error comes before any ad is parsed, so p falls back to empty.
        String strP=rdo!=null ? rdo.item.p : "";

        if( type ==1)
        {
            url =url+"&d=2";
        }
        else if( type ==2)
        {

            url =MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",strP.replace(":", ","),Andid,"0,0",strBrand,strOSVersion,deviceInfo.getNetWork(this.getContext()),deviceInfo.getConnectionPara(this.getContext()).strTcn);
        }
        else if( type ==3)
        {
            url =MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",strP.replace(":", ","),Andid,"0,0",strBrand,strOSVersion,deviceInfo.getNetWork(this.getContext()),deviceInfo.getConnectionPara(this.getContext()).strTcn);
        }
        else if( type ==4)
        {
            url =MessageFormat.format("https://ad.adserver.example/adserver/av?p={0}&type=1",strP);
        }
        else if(type==5)
        {
            url=url+String.format("&z=%s&anid=%s&%s&sdk=%s&%s",Zone,Andid,deviceInfo.getConnectionPara(this.getContext()).appID,"3.1.0",deviceInfo.getConnectionPara(this.getContext()).osVer);
        }

        onTrackurl(url);

        if(outputDebugInfo){

            Log.d("VelvoZoAd","FeebackTrack_Type("+type+")"+url);
        }

    }

    /**
     * Registers on the tree observer and removes itself at the first scroll event after this view
     * has a parent, so the ancestor search runs once per registration.
     */
    private void ckAdParentStep1(final View cv){

        cv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if(cv.getParent()!=null){
                    Log.d("VelvoZo"," GetParent");
                    ckAdParentStep2(cv);
                    cv.getViewTreeObserver().removeOnScrollChangedListener(this);
                }

            }
        });
    }

    /**
     * Walks up from the parent, not from this view, which is itself a ScrollView, and binds to the
     * first ScrollView or ListView ancestor. The loop ends once the next parent is no longer a
     * View, as at the top of the hierarchy; then only an error is logged and no scroll tracking
     * starts.
     */
    private void ckAdParentStep2(final View cv){

        int i =1;
        View checkView=cv;

        do{
            Log.d("Parent"+i," ---> "+checkView.getParent());
            checkView=(View)checkView.getParent();
            if(checkView instanceof ScrollView)
            {
                userscrollView = (ScrollView)checkView;
                Log.d("VelvoZo"," Find parent is Scrollview ---> "+checkView);
                onScrollviewChange(null);
                return;
            }
            else if(checkView instanceof ListView)
            {
                userlistView = (ListView)checkView;
                Log.d("VelvoZo"," Find parent is ListView ---> "+checkView);
                onListviewChange(null);
                return;
            }
            i++;
        }
        while((null != checkView) && (checkView.getParent() instanceof View));

        Log.e("VelvoZo","Can't find out parent is scrollview or listview!");

    }


    /**
     * Empty URLs are dropped; adid and zone are set on the feedback task before execute.
     */
    private void onTrackurl(final String url) {

        AdManage.feebackURL feeback =new AdManage.feebackURL();

        feeback.setAdid(Andid);
        feeback.setZoneId(String.valueOf(Zone));

        if(url.length()==0||url.length()<1)
        {
            return;
        }

        feeback.execute(url);
    }

    /**
     * Fetches the third-party tracker list only when thirdPartyTrack is "1" and its URL is not
     * empty; the parsed result fires the impressions at once and stores the click trackers for
     * onClickAd. Request errors are ignored.
     */
    private void setThirdPartyTrackUrl() {
        // The click trackers kept are the shown ad's alone.
        clickTrackUrlArray.clear();
        AdManage.webserviceConnect admanage =new AdManage.webserviceConnect(this.getContext());
        final AdManage manage =new AdManage();

        manage.setAdid(Andid);
        manage.setZoneId(String.valueOf(Zone));

        admanage.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(String result) {
                WebServiceDO.thirdPartyItem tpItem = manage.parserThirdParty(result);

                if (tpItem != null) {

                    getThirdPartyImp(tpItem);
                    getThirdPartyClick(tpItem);
                }
            }

            @Override
            public void getOnRequestErrorURL(String str) {

            }
        });

        if(rdo.item.thirdPartyTrack.equals("1")){

            String tUrl=rdo.item.thirdPartyTrackUrl;

            if(tUrl.length()==0||tUrl.length()<1)
            {
                return;
            }

            admanage.execute(tUrl);
        }
    }

    /**
     * Fires each non-empty impression tracker. A URL with the host marker searched for gets
     * nielsenParameter appended only for the two prefixes checked; any other prefix leaves
     * sendTrack empty, so it is skipped. URLs without the marker are sent unchanged.
     */
    private void getThirdPartyImp(WebServiceDO.thirdPartyItem parseResult){

        if(parseResult!=null ) {

            for(int i=0; i<parseResult.getImp().size();++i)
            {
                if(parseResult.getImp().get(i).length()==0||parseResult.getImp().get(i).length()<1){
                    continue;
                }

                String url = parseResult.getImp().get(i);
                String sendTrack="";
                int searchBeginIndex = url.indexOf(".imrworldwide.com");
                if(searchBeginIndex != -1){
                    if (url.substring(0, searchBeginIndex).equals("https://secure-cert")) {
                        sendTrack = url + nielsenParameter();
                    }else if(url.substring(0, searchBeginIndex).equals("https://secure-gl")){
                        sendTrack = url + nielsenParameter();
                    }
                }
                else{
                    sendTrack = url;
                }

                if(sendTrack.length()==0||sendTrack.length()<1)
                {
                    continue;
                }

                onTrackurl(sendTrack);
            }
        }

    }

    /**
     * Stores the non-empty click tracker URLs; duplicates are kept, and every entry fires on each
     * click.
     */
    private void getThirdPartyClick(WebServiceDO.thirdPartyItem parseResult){

        if(parseResult!=null ) {

            for(int i=0; i<parseResult.getClick().size();++i)
            {
                if(parseResult.getClick().get(i).length()==0||parseResult.getClick().get(i).length()<1)
                {
                    continue;
                }

                String url = parseResult.getClick().get(i);
                clickTrackUrlArray.add(url);
            }

        }

    }

    /**
     * Fires every stored click tracker and skips empty entries; the list stays empty until the
     * third-party response arrives.
     */
    private void setThirdPatryClickTrackUrl() {

        if(clickTrackUrlArray!=null){

            for(int i=0; i<clickTrackUrlArray.size();++i)
            {
                if(clickTrackUrlArray.get(i).length()==0||clickTrackUrlArray.get(i).length()<1)
                {
                    continue;
                }

                onTrackurl(clickTrackUrlArray.get(i));
            }

        }

    }

    /**
     * Builds the DMP query shared by impression tracking (type 1) and click tracking (any other
     * type): DMP_TYPE, p with colons as commas, adid, gl, OS, app id, SDK version, brand, release,
     * network and strTcn, in that order.
     */
    private void velvozoDMP_URL(int type) {

        DeviceInfo di =new DeviceInfo();

        String dmpType="&DMP_TYPE=APP";
        String pInfo="&p="+rdo.item.p.replace(":", ",");
        String adid="&adid="+Andid;
        String gl="&gl=";
        String lat=di.getConnectionPara(this.getContext()).lat;
        String lng=di.getConnectionPara(this.getContext()).lng;
        // gl joins lat and lng with their first four characters cut off; if either is null or
        // shorter than five characters it is 0,0, since the cut would leave nothing.
        if(lat ==null || lng ==null)
        {
            gl =gl+"0,0";
        }
        else if(di.getConnectionPara(this.getContext()).lat.length()<5 || di.getConnectionPara(this.getContext()).lng.length()<5)
        {
            gl =gl+"0,0";
        }
        else
        {
            gl =gl+di.getConnectionPara(this.getContext()).lat.substring(4)+","+di.getConnectionPara(this.getContext()).lng.substring(4);
        }
        String os="&os=Android";
        String appid="&"+di.getConnectionPara(this.getContext()).appID;
        String sdk="&sdk="+"3.1.0";
        String brand="&brand="+ Build.BRAND;
        String release="&release="+android.os.Build.VERSION.RELEASE;
        String nt="&nt="+di.getNetWork(this.getContext());
        String tcn="&"+di.getConnectionPara(this.getContext()).strTcn;
        String combination=String.format("%s%s%s%s%s%s%s%s%s%s%s",
                dmpType,pInfo,adid,gl,os,appid,sdk,brand,release,nt,tcn);

        if(type==1){

            String impUrl="https://cft.adserver.example/dmp/sdk?track_type=imp"+combination;
            onTrackurl(impUrl);
        }
        else{

            String clickUrl="https://cft.adserver.example/dmp/sdk?track_type=click"+combination;
            onTrackurl(clickUrl);
        }


    }

    /**
     * Arms a one-second recheck: if the scroll is still in the viewable band (H/2, 1.5H) after
     * 1000 ms, the type 4 active-view URL is sent and checking stays off; otherwise
     * checkActiveView goes back to true so a later scroll can try again. The Handler binds to the
     * Looper of the calling thread, here the main thread of a scroll callback.
     */
    private void setActiveViewLog(){

        // Send Active View after 1 second if the ad is still visible, otherwise allow tracking again

        Handler handler =new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                if (getScrollY() < metrics.heightPixels + (metrics.heightPixels / 2) &&
                    getScrollY() > metrics.heightPixels / 2) {

                    if (outputDebugInfo) {
                        Log.d("ActiveViewLog", "ActiveView sent");
                    }

                    setFeebackTrack(4, "");
                    checkActiveView = false;
                }
                else checkActiveView = true;
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Builds the suffix added to matching third-party impressions: OS group, device group from
     * AdManage.isTabletDevice, device id, platform, app version, OS release, uoo, and r as the
     * current time in seconds. The device id is Andid with uoo=0, or ANDROID_ID with uoo=1 while
     * Andid is null.
     */
    private String nielsenParameter(){
        String c7;
        String c8;
        String c9;
        String c10;
        String c12;
        String c14;
        String uoo;
        String r;

        c7 = "&c7=osgrp,ANDROID";

        Boolean isTablet=AdManage.isTabletDevice(this.getContext());

        if(isTablet){
            c8 = "&c8=devgrp,TAB";
        }
        else{
            c8 = "&c8=devgrp,PHN";
        }
        String android_id = Settings.Secure.getString(this.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if(Andid==null)
        {
            c9="&c9=devid,"+android_id;
            uoo="&uoo=1";
        }
        else
        {
            c9 ="&c9=devid,"+Andid;
            uoo="&uoo=0";
        }

        c10 = "&c10=plt,MBL";

        c12 = "&c12=apv,3.1.0";

        c14 = "&c14=osver,"+android.os.Build.VERSION.RELEASE;

        Long tsLong = System.currentTimeMillis()/1000;
        String ts = tsLong.toString();

        r = "&r="+ts;

        return String.format("%s%s%s%s%s%s%s%s", c7, c8, c9, c10, c12, c14, uoo,r);

    }

    /**
     * Sends a site value through AdManage.sendBluekai together with an app version string, which
     * is osVer after its first six characters, or "0" when osVer is empty. The value is lowercased
     * first, so "appid" in any case is replaced by the package name; an empty value sends nothing
     * and logs only in debug mode.
     */
    private void postblueKai(String bSiteValue) {

        //*******************************     BLUEKAI    ***********************************************
        AdManage adManage = new AdManage();
        DeviceInfo di = new DeviceInfo();
        // The activity argument is null when the view's context is not an Activity.
        Activity bactivity = (this.getContext() instanceof Activity ? ((Activity) this.getContext()) : null);
        String bappid = this.getContext().getPackageName() != "" ? this.getContext().getPackageName() : "";
        String bsitvalue = bSiteValue.toLowerCase();
        String bappvertemp = di.getConnectionPara(this.getContext()).osVer;
        String bappver = bappvertemp.length() > 0 ? bappvertemp.substring(6, bappvertemp.length()) : "0";

        /*If BlueKai Site Value is null or empty , do not send */
        if ("".equals(bsitvalue) || bsitvalue == null) {
            if (outputDebugInfo)
                Log.e("Velvozo","BlueKai value is empty");
        } else {
            if ("appid".equals(bsitvalue) && !"".equals(bappid) && bappid != null) {
                bSiteValue=bappid;
                adManage.sendBluekai(bactivity, this.getContext(), "BLUEKAI_SITE_ID", bSiteValue, bappver,outputDebugInfo);
            } else {
                adManage.sendBluekai(bactivity, this.getContext(), "BLUEKAI_SITE_ID", bSiteValue, bappver,outputDebugInfo);
            }
        }
        //*******************************************************************************************
    }

}
