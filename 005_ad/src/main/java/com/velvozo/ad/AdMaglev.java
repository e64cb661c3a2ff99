/*
 * Shows a floating, draggable image ad in a PopupWindow over an Activity and sends tracking
 * requests for its impressions, views, clicks and errors. getAdMaglev stores the zone and
 * requestAd asks AdManage.AdRequest for an ad. setAd accepts only banner type 18 and starts
 * imgDownloadTask, whose result reaches the caller through AdMaglevListener as success or failure.
 * The caller then calls show(), which builds the content, places the popup, wires dragging and
 * tapping, and fires tracking. rdo, Andid, Zone, imgBitmapList and popupWindow carry state between
 * these steps, so show() must follow the success callback.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdMaglevListener;
import com.velvozo.ad.Listener.AdManageListener;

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
 * Layout that becomes the popup's content view; its children are added in
 * combinationAdViewtoPopContent and removed by the close button or releaseAd.
 */
public class AdMaglev extends RelativeLayout{

    private final static String TAG = "AdMaglev";

    /**
     * Cast from the constructor context in init; its window's decor view anchors the popup, so the
     * context must be an Activity.
     */
    private Activity mActivity;
    private Context mContext;
    /**
     * Ad description from the last result given to setAd; null before that, and read by show, the
     * tracking builders and the click handler.
     */
    private WebServiceDO.ResultDO rdo;

    /**
     * Screen size in pixels recorded by init, used to place the popup and to clamp drags.
     */
    private float windowH;
    private float windowW;

    private DisplayMetrics dism;
    /**
     * Value the touch listener returns on ACTION_UP after a long move sequence: true if the last
     * move shifted the popup, false if it had a zero offset on either axis.
     */
    private boolean ckisClick = true;
    /**
     * Count of ACTION_MOVE events since the last ACTION_UP; five or fewer let the UP through as a
     * tap.
     */
    private int ckisClickCount;
    /**
     * Id handed back with the ad response; starts as "0" and goes into every tracking and error
     * URL.
     */
    private String Andid = "0";
    private int Zone;

    private RelativeLayout mainContentView;
    private ImageView ivCancel;
    private RelativeLayout rlContent;

    private ImageView imageH;
    private ImageView imageP;

    /**
     * Bitmaps decoded by imgDownloadTask; set only for non-GIF images, and show() displays entry
     * 0.
     */
    private List<Bitmap> imgBitmapList;
    private PopupWindow popupWindow;
    private AdMaglevListener madMaglevListener ;
    /**
     * Touch-down point relative to the view, subtracted from raw screen coordinates while
     * dragging.
     */
    private int dwnX;
    private int dwnY;
    private int popupWindowX;
    private int popupWindowY;
    /**
     * Status bar height in pixels, or 0 when the platform resource is missing; the lowest y a drag
     * may reach and the y used for top placements.
     */
    private int statusBarHeight;

    /**
     * Placement flags are compared as whole values in setAdInitLocation, not bit by bit. BOTTOM
     * and CENTER already contain TOP's bit, so BOTTOM|LEFT equals BOTTOM|LEFT|TOP (0x15) and
     * CENTER|LEFT is 0x17.
     */
    public static final int TOP = 0x1;
    public static final int BOTTOM = 0x5;
    public static final int LEFT = 0x10;
    public static final int RIGHT = 0x20;
    public static final int CENTER = 0x7;

    /**
     * Combined placement flags from the two-argument constructor; stays 0 with the one-argument
     * constructor, which places the popup at the top-left default.
     */
    private int viewLocation;

    /**
     * Popup top-left in screen pixels, chosen by setAdInitLocation.
     */
    private int ad_x = 0;
    private int ad_y = 0;

    /**
     * When true, setAd logs the raw response JSON and setFeebackTrack logs each tracking type.
     */
    public boolean outputDebugInfo;

    /**
     * Third-party click tracker URLs gathered after the ad is shown; each one is sent on every
     * click.
     */
    private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();

    /**
     * Code set by setEgModeDebugInfo; a matching value makes setFeebackTrack log each full
     * tracking URL.
     */
    private String egModeDebugInfo ;

    public AdMaglev(Context context) {
        super(context);
        init(context);
    }

    /**
     * Location takes the TOP, BOTTOM, LEFT, RIGHT and CENTER combinations declared above.
     */
    public AdMaglev(Context context, int Location) {
        super(context);
        init(context, Location);
    }

    /**
     * Passes attrs to RelativeLayout without calling init.
     */
    public AdMaglev(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Records the context, its Activity and the screen metrics; every size below is multiplied by
     * their density.
     */
    private void init(Context context) {
        mContext = context;
        // Throws ClassCastException when the context is not an Activity.
        mActivity = (Activity) context;
        // 儲存螢幕寬、高
        dism = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(dism);
        windowH = dism.heightPixels;
        windowW = dism.widthPixels;
        outputDebugInfo = false;
   }

    private void init(Context context, int Location) {
        init(context);
        viewLocation = Location;

    }

    /**
     * The ad is fetched through AdManage and the outcome arrives on the listener, after which
     * show() may be called.
     */
    public void getAdMaglev (int bannerId) {
        Zone = bannerId;
        requestAd();
    }

    public void setOnAdMaglevListener (AdMaglevListener Listener) {
        madMaglevListener = Listener;
    }

    /**
     * Asks the ad service for this zone; the listener either hands the parsed ad to setAd or
     * reports a request error.
     */
    private void requestAd(){
        AdManage.AdRequest adRequest = new AdManage.AdRequest(getContext());
        adRequest.setZoneId(String.valueOf(Zone));
        adRequest.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(WebServiceDO.ResultDO wdo, String adid) {
                // Stored before setAd, so every later tracking URL carries this id.
                Andid = adid;
                setAd(wdo);
            }

            @Override
            public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem wtp) {

            }

            @Override
            public void getOnRequestErrorURL(String url) {
                //错误回调Url
                if(!"".equals(url)){
                    setFeebackTrack(7,url);
                }

                //失败回调方法
                if (null != madMaglevListener) {
                    madMaglevListener.onFailToAdMaglev();
                }
            }
        });

        adRequest.execute();
    }

    /**
     * Picks one of three outcomes: a null result sends an error report with errorType 1 and fails,
     * a result of "0" fails, and any other result goes on by banner type.
     */
    private void setAd(WebServiceDO.ResultDO parseResult){
        String errorURL;
        if(parseResult != null){
            rdo = parseResult;
            if( outputDebugInfo ){
                Log.d( TAG ,AdManage.AdRequest.jsonValue );
            }
            // A result of "0" means no ad was served.
            if(rdo.result.equals("0")){
                if (null != madMaglevListener) {
                    madMaglevListener.onFailToAdMaglev();
                }
            }else{
                // Type 18 is the only banner type handled; its image is downloaded before success
                // is reported.
                switch (rdo.item.bannerType) {
                    case 18:
                        new imgDownloadTask().execute(rdo.item.bannerImage);
                        break;
                    default:
                        // With debug output off, an empty message is still logged under this tag.
                        Log.d("Velvozo-debug", outputDebugInfo ? "Can't find effective bannertype" : "" );
                        if (null != madMaglevListener) {
                            madMaglevListener.onFailToAdMaglev();
                        }
                        break;
                }
            }
        }else{
            // With no ad there is no p value, so the report carries "0".
            errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}","0","1");
            setFeebackTrack(7,errorURL);
            if (null != madMaglevListener) {
                madMaglevListener.onFailToAdMaglev();
            }
        }
    }

    /**
     * Downloads each URL given into a Bitmap on a background thread and reports the outcome to the
     * listener in onPostExecute.
     */
    private class imgDownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {
        /**
         * Response code of the last connection that completed; stays -1 when none did, which makes
         * a GIF ad fail in onPostExecute.
         */
        int statusCode = -1;
        String errorURL;
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<Bitmap> doInBackground(String... params) {
            HttpURLConnection connection = null;
            List<Bitmap> result = new ArrayList<Bitmap>();
            final int count = params.length;
            for (int i = 0; i < count; i++) {
                try {
                    // A null or empty URL ends the loop and returns whatever was decoded before
                    // it.
                    if (params[i] == null || params[i].length() < 1 ) {
                        errorURL = MessageFormat.format(
                                "https://t.adserver.example/e?p={0}&errorType={1}",
                                rdo.item.p.replace(":",","), "2");
                        return result;
                    }
                    URL url = new URL(params[i]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode; that null is still
                    // added and counts toward the size check in onPostExecute.
                    Bitmap myBitmap = BitmapFactory.decodeStream(inputStream);
                    result.add(myBitmap);
                    // Read after the body, so the code comes from the same connection.
                    statusCode = connection.getResponseCode();
                } catch (IOException e) {
                    // On a network failure an exception report is built and sent, and the bitmaps
                    // decoded so far are returned.
                    errorURL = MessageFormat.format(
                            "https://t.adserver.example/e?p={0}&errorType={1}",
                            rdo.item.p.replace(":",","), "2");
                    AdManage admanage =  new AdManage();
                    if (String.valueOf(Zone).length()<1) {
                        Zone=0;
                    }
                    if (Andid.length()<1) {
                        Andid="0";
                    }
                    // ADID, P, SDK, Device and OS form a header block, followed by the full stack
                    // trace captured through a PrintWriter over a CharArrayWriter.
                    String ADID = String.valueOf(Andid);
                    String version = "3.11.0";
                    String mobileDevice = DeviceInfo.getDeviceName();
                    if (( mobileDevice == null ) || (mobileDevice.length()<0)){
                        mobileDevice = "No Data";
                    }
                    String androidOS = android.os.Build.VERSION.RELEASE;
                    if (( androidOS == null ) || ( androidOS.length() < 0 )){
                        androidOS = "No Data";
                    }
                    String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", ADID ,
                            rdo.item.p , version , mobileDevice , androidOS );
                    CharArrayWriter cw = new CharArrayWriter();
                    PrintWriter w = new PrintWriter(cw);
                    e.printStackTrace(w);
                    w.close();
                    String s = cw.toString();
                    String msg = String.format("%s\n%s",combination,s);
                    // The last argument names the exception class in the report.
                    admanage.sendException(String.valueOf(Zone),Andid,msg,"IOException");
                    return result;
                }catch (Exception e){
                    // Same report as the IOException branch, tagged "Exception", for any other
                    // failure such as a malformed URL or a null field.
                    errorURL = MessageFormat.format(
                            "https://t.adserver.example/e?p={0}&errorType={1}",
                            rdo.item.p.replace(":",","), "2");
                    AdManage admanage =  new AdManage();
                    if (String.valueOf(Zone).length()<1) {
                        Zone=0;
                    }
                    if (Andid.length()<1) {
                        Andid="0";
                    }
                    String ADID = String.valueOf(Andid);
                    String version = "3.11.0";
                    String mobileDevice = DeviceInfo.getDeviceName();
                    if (( mobileDevice == null ) || (mobileDevice.length()<0)){
                        mobileDevice = "No Data";
                    }
                    String androidOS = android.os.Build.VERSION.RELEASE;
                    if (( androidOS == null ) || ( androidOS.length() < 0 )){
                        androidOS = "No Data";
                    }
                    String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", ADID ,
                            rdo.item.p , version , mobileDevice , androidOS );
                    CharArrayWriter cw = new CharArrayWriter();
                    PrintWriter w = new PrintWriter(cw);
                    e.printStackTrace(w);
                    w.close();
                    String s = cw.toString();
                    String msg = String.format("%s\n%s",combination,s);
                    admanage.sendException(String.valueOf(Zone),Andid,msg,"Exception");
                    return result;
                } finally {
                    // Runs on every path, including the early returns, so each opened connection
                    // is closed.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Bitmap> result) {
            // The check depends on the image URL. A URL containing ".gif" in any case is judged
            // only by the HTTP status, since show() downloads and animates the GIF again. Any
            // other URL needs at least one entry in the list.
            if(!rdo.item.bannerImage.toLowerCase().contains(".gif")){
                if(result != null && result.size() >= 1){
                    // Kept for show(), which displays entry 0.
                    imgBitmapList = result;
                    if (null != madMaglevListener) {
                        madMaglevListener.onSuccessToAdMaglev();
                    }
                }else{
                    // result is not null here, because doInBackground always returns a list.
                    Log.e("AdMaglev","result = " + result + "\nresult.size = " + result.size() + "\n" );
                    if (null != madMaglevListener) {
                        madMaglevListener.onFailToAdMaglev();
                    }
                }
            }else{
                if(statusCode == HttpURLConnection.HTTP_OK){
                    if (null != madMaglevListener) {
                        madMaglevListener.onSuccessToAdMaglev();
                    }
                }else{
                    if (null != madMaglevListener) {
                        madMaglevListener.onFailToAdMaglev();
                    }
                }
            }
        }
    }

    /**
     * Call only after onSuccessToAdMaglev: this reads rdo and, for a non-GIF image, imgBitmapList.
     */
    public void show(){
        if (rdo.item.bannerType == 18) {
            //show view
            View admaglev;
            // Uses the same ".gif" test as onPostExecute, so the view type matches the check that
            // reported success.
            if(rdo.item.bannerImage.toLowerCase().contains(".gif")){
                String adGifImageUrl = rdo.item.bannerImage;
                admaglev = buildTypeGifView(adGifImageUrl);
            }else{
                admaglev = buildTypeImageView(imgBitmapList.get(0));
            }
            // Wraps the chosen view in the popup content and shows it.
            setAdMaglev(admaglev);
        }else{
            Log.e("Velvozo-debug", "BannerType is fail NB!");
        }
    }

    /**
     * Id 2 is the id setClose aligns the close button to.
     */
    private View buildTypeImageView(Bitmap bitmap){
        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(bitmap);
        iv.setId(2);
        return iv;
    }

    /**
     * Returns the view at once; the GIF bytes are fetched in the background, and the animation
     * starts when they arrive.
     */
    private View buildTypeGifView(String gifImageUrl){
    final GifImageView gifImageView = new GifImageView(getContext());
        gifImageView.swtow = true;
        GifDataDownloader downloader = new GifDataDownloader() {
            @Override
            protected void onPostExecute(byte[] bytes) {
                gifImageView.setBytes(bytes);
                gifImageView.startAnimation();
            }
        };
        downloader.execute(gifImageUrl);
        // Id 2 matches the static image path, so setClose positions the close button the same way
        // for both.
        gifImageView.setId(2);
        gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return gifImageView;
    }

    /**
     * Tracking fires only after startActivity returns. A URL that no installed app can open sends
     * the exception report instead of click tracking.
     */
    private void onClickAd(String runurl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(runurl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            // Type 4 sends the DMP click request and type 5 the click-receiver URL; the
            // third-party click trackers follow.
            setFeebackTrack(4,"");
            setFeebackTrack(5,"");
            setThirdPatryClickTrackUrl();
            if (null != madMaglevListener) {
                madMaglevListener.onClickToAdMaglev();
            }
        } catch (ActivityNotFoundException e){            
             // Same report format as the download task, tagged ActivityNotFoundException, for a
             // URL no app can handle.
             AdManage admanage =  new AdManage();
            if (String.valueOf(Zone).length()<1) {
                Zone=0;
            }
            if (Andid.length()<1) {
                Andid="0";
            }
            String ADID = String.valueOf(Andid);
            String version = "3.11.0";
            String mobileDevice = DeviceInfo.getDeviceName();
            if (( mobileDevice == null ) || (mobileDevice.length()<0)){
                mobileDevice = "No Data";
            }
            String androidOS = android.os.Build.VERSION.RELEASE;
            if (( androidOS == null ) || ( androidOS.length() < 0 )){
                androidOS = "No Data";
            }
           String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", ADID ,
                    rdo.item.p , version , mobileDevice , androidOS );
            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter(cw);
            e.printStackTrace(w);
            w.close();
            String s = cw.toString();
            String msg = String.format("%s\n%s",combination,s);
            admanage.sendException(String.valueOf(Zone),Andid,msg,"ActivityNotFoundException");
        }catch (Exception e){
            // Any other failure, such as a null URL, is reported tagged "Exception".
            AdManage admanage =  new AdManage();
            if (String.valueOf(Zone).length()<1) {
                Zone=0;
            }
            if (Andid.length()<1) {
                Andid="0";
            }
            String ADID = String.valueOf(Andid);
            String version = "3.11.0";
            String mobileDevice = DeviceInfo.getDeviceName();
            if (( mobileDevice == null ) || (mobileDevice.length()<0)){
                mobileDevice = "No Data";
            }
            String androidOS = android.os.Build.VERSION.RELEASE;
            if (( androidOS == null ) || ( androidOS.length() < 0 )){
                androidOS = "No Data";
            }
            String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", ADID ,
                    rdo.item.p , version , mobileDevice , androidOS );
            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter(cw);
            e.printStackTrace(w);
            w.close();
            String s = cw.toString();
            String msg = String.format("%s\n%s",combination,s);
            admanage.sendException(String.valueOf(Zone),Andid,msg,"Exception");
        }
    }

    /**
     * Adds the hand image (id 1), whose bitmap comes from AdImage.up(), and passes both images to
     * the popup builder.
     */
    private void setAdMaglev ( View adMaglev ) {
        //set image H
        imageH = new ImageView( getContext() );
        imageH.setId(1);
        imageH.setScaleType(ImageView.ScaleType.FIT_XY);
        imageH.setImageBitmap(AdImage.up());

        combinationAdViewtoPopContent(adMaglev, imageH);


    }

    /**
     * Builds the 100x150 dp content and puts it in a PopupWindow at the chosen location. It then
     * wires dragging and tapping and sends impression and view tracking. Each call makes a new
     * popup.
     */
    private void combinationAdViewtoPopContent (View imgP, ImageView imgH){

        //parent content
        rlContent = new RelativeLayout(getContext());
        // Sizes are dp times density; at density 2 the content is 200x300 px.
        RelativeLayout.LayoutParams rllprlContent = new RelativeLayout.LayoutParams((int) (100 * dism.density), (int) (150 * dism.density));
        rlContent.setLayoutParams(rllprlContent);

        //set child - image P
        RelativeLayout.LayoutParams rllpP = new RelativeLayout.LayoutParams((int) (100 * dism.density), (int) (100 * dism.density));
        // The ad fills the top 100x100 dp of the content.
        rlContent.addView(imgP, rllpP);

        //set child - image H
        RelativeLayout.LayoutParams rllpH = new RelativeLayout.LayoutParams((int) (50 * dism.density), (int) (50 * dism.density));
        rlContent.addView(imgH, rllpH);
        // Centres the 50 dp hand under the ad. At density 2 this gives x = 100 - 50 = 50 px and y
        // = 200 px, just below the ad's bottom edge.
        imgH.setX((100 * dism.density / 2) - (50 * dism.density / 2));
        imgH.setY(100 * dism.density);
        setHandUpDown(imgH);

        // set Close
        setClose(rlContent, imgP);

        rlContent.bringToFront();
        this.addView(rlContent);
        this.bringToFront();
        // Drag coordinates start at the origin; the first move overwrites them.
        popupWindowX = 0;
        popupWindowY = 0;
        // The popup wraps this layout, so its size follows the 100x150 dp content; it leaves the
        // layout it was added to, if any.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        popupWindow = new PopupWindow(this, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        statusBarHeight = 0;
        // Looks up the platform's status bar dimension; getIdentifier returns 0 when it is absent,
        // and the height then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        // Passing the status bar height as the default y keeps top placements below the status
        // bar.
        setAdInitLocation(popupWindowX,statusBarHeight);
        // NO_GRAVITY makes ad_x and ad_y absolute offsets from the screen's top-left.
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, ad_x, ad_y);

        //set ad view touch
        setAdViewTouch(this, true, imgP);

        //feeback impTarck
        setFeebackTrack(1, rdo.item.impTarck);
        // Types 2, 3 and 8 are impression requests built inside setFeebackTrack; type 1 above
        // sends the ad's own impression URL.
        setFeebackTrack(2,"");
        setFeebackTrack(3,"");
        setFeebackTrack(8,"");

        // Third-party impressions are sent when that request answers; the click trackers are
        // stored for later clicks.
        setThirdPartyTrackUrl();

        //active view
        setActiveViewLog();
    }

    /**
     * Maps viewLocation to the popup's top-left in pixels. Example on a 1080x1920 screen at
     * density 3 (content 300x450 px): TOP gives x = 540 - 150 = 390 and y = default_y;
     * CENTER|RIGHT gives x = 780 and y = 960 - 225 = 735; BOTTOM gives x = 390 and y = 1470.
     */
    private void setAdInitLocation(int default_x,int default_y){

        float screen_width = windowW;
        float screen_high = windowH;
        float adContent_width = 100 * dism.density;
        float adContent_high = 150 * dism.density;

        if (viewLocation == (TOP | LEFT)){ //0x11
            ad_x = default_x;
            ad_y = default_y;
        }else if(viewLocation == (TOP)) { //0x01
            ad_x = (int)(screen_width/2 - adContent_width/2);
            ad_y = default_y;
        }else if(viewLocation == (TOP | RIGHT)) { //0x21
            ad_x = (int)(screen_width - adContent_width);
            ad_y = default_y;
        }else if(viewLocation == (CENTER | LEFT)) { //0x17
            ad_x = default_x;
            ad_y = (int)((screen_high/2 - adContent_high/2));
        }else if(viewLocation == (CENTER | RIGHT)) { //0x27
            ad_x = (int)(screen_width - adContent_width);
            ad_y = (int)((screen_high/2 - adContent_high/2));
        }else if(viewLocation == (BOTTOM | LEFT | TOP)) { //0x15
            ad_x = default_x;
            ad_y = (int)((screen_high - adContent_high));
        }else if(viewLocation == (BOTTOM)) { //0x05
            ad_x = (int)((screen_width/2 - adContent_width/2));
            ad_y = (int)(screen_high - adContent_high);
        }else if(viewLocation == (BOTTOM | RIGHT |TOP)) { //0x25
            ad_x = (int)(screen_width - adContent_width);
            ad_y = (int)(screen_high - adContent_high);
        }else {
            ad_x = default_x;
            ad_y = default_y;
        }
    }

    /**
     * Moves the view 50 px up and back every second, forever; REVERSE plays each repeat backwards.
     */
    private void setHandUpDown(ImageView handUpDown) {
        TranslateAnimation handAnimation = new TranslateAnimation(0, 0, 0, -50);
        // 動畫的時間
        handAnimation.setDuration(1000);
        handAnimation.setRepeatCount(Animation.INFINITE);
        handAnimation.setRepeatMode(Animation.REVERSE);
        handUpDown.setAnimation(handAnimation);
        handAnimation.start();
    }

    /**
     * Dragging moves the whole popup, and the click listener opens the ad when a touch ends as a
     * tap. With swOpen false the touch listener passes every event on.
     */
    private void setAdViewTouch(ViewGroup viewTouch, final boolean swOpen, final View imgp){
        dwnX = 0;
        dwnY = 0;
        viewTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (swOpen) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Finger offset inside the popup, kept so the popup does not jump
                            // under the finger when the drag starts.
                            dwnX = (int) event.getX();
                            dwnY = (int) event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            ckisClickCount++;
                            // New popup left and top are the raw screen position minus the touch
                            // offset. Example: touched at (20, 30) inside the view with the finger
                            // now at (400, 600), the popup moves to (380, 570).
                            int xDistance = (int) (event.getRawX() - dwnX);
                            int yDistance = (int) (event.getRawY() - dwnY);
                            // A move with a zero offset on either axis leaves the popup in place
                            // and marks the gesture as not a drag.
                            if (xDistance == 0 || yDistance == 0) {
                                ckisClick = false;
                            } else {
                                popupWindowX = xDistance;
                                popupWindowY = yDistance;

                                // Keeps the left edge at 0 or more; at or past the screen width,
                                // the popup snaps so its right edge meets the screen edge.
                                if (popupWindowX <= 0) {
                                    popupWindowX = 0;
                                } else if (popupWindowX >= windowW) {
                                    popupWindowX = (int) (windowW - getWidth());
                                }

                                // Keeps the top at the status bar height or lower; at or past the
                                // screen height, it snaps to screen height minus the view height.
                                if (popupWindowY <= statusBarHeight) {
                                    popupWindowY = statusBarHeight;
                                } else if (popupWindowY >= windowH) {
                                    popupWindowY = (int) (windowH - getHeight());
                                }
                                // Passing -1 for width and height keeps the popup's current size.
                                popupWindow.update(popupWindowX, popupWindowY, -1, -1);
                                ckisClick = true;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // Five or fewer moves count as a tap: returning false lets the view's
                            // own handling run the click listener below. After more moves, a true
                            // from the last drag consumes the UP, so no click fires.
                            if (ckisClickCount <= 5) {
                                ckisClickCount = 0;
                                return false;
                            } else {
                                ckisClickCount = 0;
                                return ckisClick;
                            }
                        default:
                            // Other actions, such as cancel, are consumed; DOWN and MOVE break out
                            // and return false, so the view still tracks the press.
                            return true;
                    }
                }
                return false;
            }
        });

        viewTouch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The ad opens only when bannerUrlType is "2" and bannerUrl is not the literal
                // string "null"; other taps do nothing.
                if (null != rdo.item.bannerUrlType){
                    if (rdo.item.bannerUrlType.equals("2") && !rdo.item.bannerUrl.equals("null")){
                        onClickAd(rdo.item.bannerUrl);
                    }
                }
            }
        });
    }

    /**
     * Sends the active-view request (type 6) one second after display, if the popup was showing
     * when it was scheduled; this is not checked again when the delay ends.
     */
    private void setActiveViewLog(){
        if (popupWindow != null && popupWindow.isShowing()) {

            // The Handler uses the calling thread's looper, here the thread that showed the popup.
            Handler handler1 = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    setFeebackTrack(6,"");
                }
            };

            handler1.postDelayed(runnable, 1 * 1000);
        }
    }

    /**
     * Places a 25 dp close button on the ad's top-right corner, using id 2, which both ad view
     * types carry. Tapping it empties the layout, dismisses the popup and notifies the listener.
     */
    private void setClose(RelativeLayout bkview, View imageP){
        RelativeLayout.LayoutParams rllpCancel = new RelativeLayout.LayoutParams((int) (25 * dism.density), (int) (25 * dism.density));
        rllpCancel.addRule(ALIGN_RIGHT, imageP.getId()); // align with the right edge of the ad image
        rllpCancel.addRule(ALIGN_TOP, imageP.getId());
        ivCancel = new ImageView(getContext());
        ivCancel.setImageBitmap(AdImage.dialogClose());
        bkview.addView(ivCancel,rllpCancel);
        ivCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAllViews();
                popupWindow.dismiss();
                if (null != madMaglevListener) {
                    madMaglevListener.onCloseToAdMaglev();
                }
            }
        });
    }

    /**
     * Builds the URL for a tracking type and sends it through onTrackurl. Type 1 is the ad's
     * impression URL plus "&d=2"; 2 and 4 are the DMP impression and click via velvozoDMP_URL; 3
     * and 5 are the view and click receivers; 6 is active view; 7 is an error URL plus zone, id,
     * app and SDK parameters; 8 uses a subdomain derived from Andid.
     */
    private void setFeebackTrack ( int type, String url){
        DeviceInfo deviceInfo = new DeviceInfo();
        String strOSVersion = android.os.Build.VERSION.RELEASE;
        String strBrand = android.os.Build.BRAND;

        //設定回饋網址
        if( type == 1 ){
            url = url + "&d=2";
        }else if( type == 2){
            // For types 2 and 4 the callers pass an empty url, which onTrackurl drops, so only
            // velvozoDMP_URL's request goes out.
            velvozoDMP_URL(1);
        }else if( type == 3){
            // p has its colons replaced with commas, and the location is sent as a fixed "0,0".
            url = MessageFormat.format(
                    "https://dmp.dmppartner.example/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    this.rdo.item.p.replace(":",","),this.Andid,"0,0",strBrand,strOSVersion,deviceInfo.getNetWork(this.getContext()),deviceInfo.getConnectionPara(this.getContext()).strTcn);
        }else if( type == 4){
            velvozoDMP_URL(2);
        }else if( type == 5){
            url = MessageFormat.format(
                    "https://dmp.dmppartner.example/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    this.rdo.item.p.replace(":",","),this.Andid,"0,0",strBrand,strOSVersion,deviceInfo.getNetWork(this.getContext()),deviceInfo.getConnectionPara(this.getContext()).strTcn);
        }else if( type == 6){
            // p is sent here unchanged, colons included.
            url = MessageFormat.format("https://ad.adserver.example/adserver/av?p={0}&type=1",this.rdo.item.p);
        }else if( type == 7){
            // appID and osVer are appended as they are, each after an ampersand.
            url += "&" + "z=" + String.valueOf(this.Zone) + "&" + "anid=" + Andid + "&" +  deviceInfo.getConnectionPara(this.getContext()).appID + "&" + "sdk=" + "3.11.0" + "&" + deviceInfo.getConnectionPara(this.getContext()).osVer;
        }else if ( type == 8 ){
            // AdManage.setCHTHashid36 turns Andid into the subdomain.
            url = MessageFormat.format("https://{0}.t.ssp.hinet.net/dot?bd={1}&t={2}",AdManage.setCHTHashid36(this.Andid),this.Andid,"YOUR_HINET_TRACKING_ID");
        }

        //回饋網址
        if( type != 2 || type != 4){
            onTrackurl(url);
        }

        // outputDebugInfo logs only the type; the engineering code logs the URL too, and only when
        // outputDebugInfo is off.
        if(outputDebugInfo){
            Log.d(TAG, "FeebackTrack_Type(" + String.valueOf(type) + ")");
        }else if ("1688clickforce1688".equals(this.egModeDebugInfo)){
            Log.w("Velvozo_ENGMode","FeebackTrack_Type(" + String.valueOf(type) + ")" + url );
        }
    }

    /**
     * Builds the query shared by DMP impressions (type 1) and clicks (any other type) and sends
     * it. The query chains DMP_TYPE, p with colons as commas, adid, gl, os, appID, sdk, brand,
     * release, network type and strTcn.
     */
    private void velvozoDMP_URL(int type){
        DeviceInfo di = new DeviceInfo();
        String DMP_TYPE = "";
        String DMP_SR = "";
        String p = "";
        String adid = "";
        String gl = "";
        String os = "";
        String appid = "";
        String sdk = "";
        String brand = "";
        String release = "";
        String nt = "";
        String tcn = "";

        DMP_TYPE = "&DMP_TYPE=APP";
        p = "&p=" + this.rdo.item.p.replace(":",",");
        adid = "&adid=" + this.Andid;
        gl = "&gl=";
        String lat = di.getConnectionPara(this.getContext()).lat;
        String lng = di.getConnectionPara(this.getContext()).lng;
        // gl falls back to "0,0" unless lat and lng are both non-null and at least 5 characters
        // long. In that case each drops its first four characters, so "12345678" becomes "5678".
        if (lat != null && lng != null ) {
            if (di.getConnectionPara(this.getContext()).lat.length()>=5 && di.getConnectionPara(this.getContext()).lng.length()>=5 ) {
                gl += di.getConnectionPara(this.getContext()).lat.substring(4) + ","
                        + di.getConnectionPara(this.getContext()).lng.substring(4);
            } else {
                gl += "0,0";
            }
        } else {
            gl += "0,0";
        }
        os = "&os=Android";
        appid = "&" + di.getConnectionPara(this.getContext()).appID;
        sdk = "&sdk=" + "3.11.0";
        brand = "&brand=" + android.os.Build.BRAND;
        release = "&release=" + android.os.Build.VERSION.RELEASE;
        nt = "&nt="+ di.getNetWork(this.getContext());
        tcn = "&" + di.getConnectionPara(this.getContext()).strTcn;

        // Each of the eleven parts starts with "&", so the result attaches to a base URL that
        // already has a query parameter.
        String combination = String.format("%s%s%s%s%s%s%s%s%s%s%s",DMP_TYPE, p , adid , gl, os, appid, sdk, brand,release, nt, tcn);

        if ( type == 1 ){
            DMP_SR = "https://cft.adserver.example/dmp/sdk?track_type=imp";
            String impUrl = DMP_SR + combination;
            onTrackurl(impUrl);
        }else{
            DMP_SR = "https://cft.adserver.example/dmp/sdk?track_type=click";
            String clickUrl = DMP_SR + combination;
            onTrackurl(clickUrl);
        }
    }

    /**
     * Builds a query fragment of OS group, device group (TAB for tablets, PHN otherwise), device
     * id, platform, SDK version, OS version, the uoo flag and r, the current time in whole
     * seconds.
     */
    private String nielsenParameter () {
        String c7,c8,c9,c10,uoo,c12,r,c14,combination;
        c7 = "&c7=osgrp,ANDROID";
        Boolean isTablet = AdManage.isTabletDevice(this.getContext());
        if (isTablet == true){
            c8 = "&c8=devgrp,TAB";
        }else{
            c8 = "&c8=devgrp,PHN";
        }
        String android_id = Settings.Secure.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // With a null Andid, the system ANDROID_ID is sent as the device id with uoo=1; otherwise
        // Andid is sent with uoo=0.
        if(this.Andid == null){
            c9 = "&c9=devid," + android_id;
            uoo = "&uoo=1";
        }else{
            c9 = "&c9=devid," + this.Andid;
            uoo ="&uoo=0";
        }

        c10 = "&c10=plt,MBL";

        c12 = "&c12=apv," + "3.11.0";

        c14 = "&c14=osver," + Build.VERSION.RELEASE;

        // Integer division drops the milliseconds: 12,345 ms gives r=12.
        Long tsLong = System.currentTimeMillis()/1000;
        String ts = tsLong.toString();
        r = "&r=" + ts;

        combination = String.format("%s%s%s%s%s%s%s%s",c7,c8,c9,c10,c12,c14,uoo,r);
        return combination;
    }

    /**
     * Sends one tracking URL through AdManage.feebackURL, tagged with the ad id and zone; an empty
     * URL is dropped.
     */
    private void onTrackurl(String url){
        AdManage.feebackURL feeback = new AdManage.feebackURL();
        feeback.setAdid(this.Andid);
        feeback.setZoneId(String.valueOf(this.Zone));
        if(url.length()!=0 && url.length() >= 1){
            feeback.execute(url);
        }
    }

    /**
     * Asks the third-party tracking endpoint for lists of impression and click trackers, only when
     * thirdPartyTrack is "1" and its URL is non-empty. Impressions fire when the answer arrives;
     * clicks are stored.
     */
    private void setThirdPartyTrackUrl(){
        // The click trackers kept are the shown ad's alone.
        clickTrackUrlArray.clear();
        AdManage.AdRequest adRequest = new AdManage.AdRequest(this.getContext());
        adRequest.setZoneId(String.valueOf(Zone));
        // The ad's p value and the zone go with the request.
        adRequest.setValue_p(this.rdo.item.p);
        adRequest.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(WebServiceDO.ResultDO wdo, String adid) {
            }

            @Override
            public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem tpItem) {
                if( null !=  tpItem ){
                    getThirdPartyImp(tpItem);
                    getThirdPartyClick(tpItem);
                }
            }

            @Override
            public void getOnRequestErrorURL(String url) {
            }

        });

        if(this.rdo.item.thirdPartyTrack.equals("1")){
            String tUrl = this.rdo.item.thirdPartyTrackUrl;
            if (tUrl.length() != 0 && tUrl.length() >=1){
                // The listener set above receives the parsed trackers.
                adRequest.webserviceConnect(tUrl,2);
            }
        }
    }

    /**
     * Sends each non-empty impression tracker. A URL without the searched domain is sent
     * unchanged. A URL with it gets nielsenParameter appended only when the text before the domain
     * is exactly one of the two prefixes; any other such URL leaves sendTrack empty and is not
     * sent.
     */
    private void getThirdPartyImp (WebServiceDO.thirdPartyItem parseResult) {

        if (parseResult != null) {
            for (int i = 0; i < parseResult.getImp().size(); i++) {
                if(parseResult.getImp().get(i).length()!=0 && parseResult.getImp().get(i).length() >= 1){

                    String url = parseResult.getImp().get(i);
                    String sendTrack = "";
                    //字串起始索引值
                    int searchBeginIndex = url.indexOf(".imrworldwide.com");

                    if ( searchBeginIndex != -1 ) {
                        if (url.substring(0, searchBeginIndex).equals("https://secure-cert")) {
                            sendTrack = url + nielsenParameter();
                        } else if (url.substring(0, searchBeginIndex).equals("https://secure-gl")) {
                            sendTrack = url + nielsenParameter();
                        }
                    }else{
                        sendTrack = url;
                    }
                    if(sendTrack.length()!=0 && sendTrack.length() >= 1){
                        onTrackurl(sendTrack);

                    }
                }
            }
        }
    }

    /**
     * Click URLs are kept in clickTrackUrlArray and fire on every later ad click; setThirdPartyTrackUrl
     * clears them for each ad shown.
     */
    private void getThirdPartyClick(WebServiceDO.thirdPartyItem parseResult) {
        if (parseResult != null) {
            for (int i = 0; i < parseResult.getClick().size(); i++) {
                if(parseResult.getClick().get(i).length()!=0 && parseResult.getClick().get(i).length() >= 1) {
                    String url = parseResult.getClick().get(i);
                    clickTrackUrlArray.add(url);
                }
            }
        }
    }

    /**
     * Sends every stored third-party click tracker; onClickAd calls this after the landing page
     * opens.
     */
    private void setThirdPatryClickTrackUrl() {
        if (clickTrackUrlArray != null) {
            for (int i = 0; i < clickTrackUrlArray.size(); i++) {
                if (clickTrackUrlArray.get(i).length() != 0 && clickTrackUrlArray.get(i).length() >= 1) {
                    onTrackurl(clickTrackUrlArray.get(i));
                }
            }
        }
    }

    /**
     * popupWindow is created by show(); before it there is no popup to dismiss.
     */
    public void releaseAd () {
        // Clears this layout's children before dismissing the popup.
        removeAllViews();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // With debug output off, an empty message is logged.
        Log.d(TAG, outputDebugInfo ? "AdMagle_RELEASEAD" : "" );
    }

    /**
     * Only the matching code turns on URL logging in setFeebackTrack.
     */
    public void setEgModeDebugInfo (String EGMCode) {
        this.egModeDebugInfo = EGMCode;
    }
}
