/*
 * Shows ads that a server chooses, inside a RelativeLayout, on a banner path (getAd or
 * getAdScaleWithLayoutParams) and a full-screen path (getFullScreenAd). Both paths fetch the
 * Google Play advertising ID on a background task and then post to handler, which builds the
 * request URL from Zone and device parameters and runs WebServiceConnect with GetAdHandler as its
 * callback. GetAdHandler picks builders by bannerType to make image, GIF, web or video views,
 * sizes them from the shared ratio fields, adds the action and vendor icons, and sends impression
 * reports through the feeback methods. Banners go into this view and can refresh on a Timer.
 * Full-screen ads and in-app pages go into customDialog, and close, pauseAd and the dialog buttons
 * tear down its wvDialog.
 */
package com.velvozo.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdInterstitialListener;
import com.velvozo.ad.Listener.AdViewLinstener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;

/**
 * 廣告元件，處理廣告載入、顯示與點擊動作
 */

@SuppressLint("NewApi")
public class AdView extends RelativeLayout {

    /**
     * LINE 分享用的套件與類別名稱
     */
    private final String LINE_PACKAGE_NAME = "jp.naver.line.android";
    private final String LINE_CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
    /**
     * Prefix for the map action: getActionIcon appends Item.actionText to it unencoded and opens
     * the result with ACTION_VIEW.
     */
    private final String GOOGLE_MAP_URL = "geo:0,0?q=";

    /**
     * 是否為測試模式
     */
    public final static boolean DEVELOPER_MODE = false;

    /** 廣告元件寬度 */
    private int Width = LayoutParams.WRAP_CONTENT;
    /** 廣告素材寬度  */
    private int bannerWidth = LayoutParams.WRAP_CONTENT;
    /** 廣告元件高度 */
    private int Height = LayoutParams.WRAP_CONTENT;
    /** 廣告素材高度  */
    private int bannerHeight = LayoutParams.WRAP_CONTENT;
    /** 影像寬度  */
    private int imageWidth;
    /** 影像高度 */
    private int imageHeight;

    /** 廣告更新時間(毫秒) */
    private int RefreshTime = 0;
    /** 廣告版位 ID */
    private int Zone;
    /** WebService 參數 */
    private List<BasicNameValuePair> lstParams = new ArrayList<BasicNameValuePair>();

    /** 廣告動作類型 */
    private final String FUNC_EMAIL = "email";
    /**
     * These are the actionName values that getActionIcon compares with equals. An action icon
     * whose name matches none of them is still returned and placed, but it has no image and no
     * click listener.
     */
    private final String FUNC_URL = "url";
    private final String FUNC_LINE = "line";
    private final String FUNC_CAL = "cal";
    private final String FUNC_MAP = "map";
    private final String FUNC_SMS = "sms";
    private final String FUNC_TEL = "tel";
    private final String FUNC_APP = "app";
    private final String FUNC_FB = "fb";
    private final String FUNC_WEB = "web";

    /** 影片檢視物件 */
    private VideoView ivVideo;

    /** 更新計時器 */
    private Timer AdTimer;

    /** 目前顯示的廣告 View  */
    private View ptrADBannerView;

    /** 是否為全螢幕廣告 */
    private boolean isFullAd = false;
    /** 是否依父元件寬度縮放 */
    private boolean isScaleWithParent = false;
    /** 父元件寬度 */
    private int ParentWidth = 0;
    /** 螢幕縮放比例 */
    private float ScreenRatio = 1.0f;
    /** 全螢幕版面縮放比例 */
    private float ParentRatio = 1.0f;

    /** 全螢幕廣告或內嵌網頁的 Dialog */
    private Dialog customDialog;
    /** 內嵌網頁檢視 */
    private WebView wvDialog;

    public Activity pActive;
    /**
     * 廣告載入結果的 Linstener
     */
    private AdViewLinstener mAdViewLinstener = null;
    private AdInterstitialListener mAdInterstitialListener;

    /**
     * Set true when the full-screen video is prepared. It is cleared on completion, on the cancel
     * button and in pauseAd. The progress thread reads it from another thread, and volatile makes
     * those writes visible there, so the loop stops on its next 500 ms check.
     */
    volatile boolean running = false;
    String deviceID = "";
    String strTcn = "";

    // 廣告寬度
    int wd;

    // 螢幕DPI
    int dpi;

    // 網頁廣告畫布寬度
    int iwidth;

    // 網頁廣告畫布高度
    int iheight;

    // 螢幕寬度(像素)
    int dwidth;
    // 螢幕高度(像素)
    int dheight;

    String ConnectPara;
    String Andid;

    /**
     * 初始化 AdView
     */
    public AdView(Context context) {
        super(context);

    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    /**
     * 設定更新時間
     *
     * @param time 更新時間(毫秒)
     */
    public void setReflashTimer(int time) {
        // Only restarts refreshing if a timer is already running. If none is running, the value is
        // just stored and takes effect at the next enableTimer call. For example,
        // setReflashTimer(20000) before getAd makes getAd schedule a 20 s refresh.
        RefreshTime = time;
        if (AdTimer != null) {
            AdTimer.cancel();
            AdTimer = null;
            // AdTimer was nulled on the line above, so enableTimer passes its null check and
            // schedules a new Timer with the new period.
            enableTimer();
        }
    }

    /**
     * 啟用 Timer，更新時間最短 15 秒
     */
    private void enableTimer() {
        // A RefreshTime of 0 (the default) turns refreshing off altogether. No Timer is created,
        // and timerTask never runs.
        if (RefreshTime == 0) {
            return;
        }
        // The null check keeps a second call from stacking another Timer on top of a running one.
        if (AdTimer == null) {
            AdTimer = new Timer();
            // Any nonzero value below 15 s is raised to 15 s and written back into RefreshTime.
            // For example, 5000 becomes 15000, so the first refresh runs 15 s after scheduling and
            // then every 15 s.
            if (RefreshTime < 15000)
                RefreshTime = 15000;
            AdTimer.schedule(new timerTask(), RefreshTime, RefreshTime);
        }
    }

    /**
     * Stops refreshing and removes whatever this view shows. The context must be an Activity,
     * because the UI work is posted through runOnUiThread and this method may be called from any
     * thread.
     */
    public void close() {
        if (AdTimer != null) {
            AdTimer.cancel();
            AdTimer = null;
        }

        if (ptrADBannerView != null) {
            // Banner views are only cleared while this view is on screen. ptrADBannerView is still
            // dropped either way.
            if (!isFullAd && isShown()) {

                Activity activityCurrent;
                activityCurrent = (Activity) this.getContext();
                activityCurrent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdView.this.removeAllViews();
                    }
                });
            }
            ptrADBannerView = null;
        }

        // For full-screen ads, the dialog teardown is posted to the UI thread, and it runs only
        // while customDialog is showing.
        if (isFullAd && customDialog != null
                && customDialog.isShowing()) {
            Activity activityCurrent;
            activityCurrent = (Activity) this.getContext();
            activityCurrent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wvDialog != null) {
                        // Blanking the page, detaching the client, pausing and stopping come
                        // before destroy, so that no load or script is left running in a destroyed
                        // WebView.
                        wvDialog.loadUrl("about:blank");
                        wvDialog.setWebViewClient(null);
                        wvDialog.onPause();
                        wvDialog.stopLoading();
                        wvDialog.destroy();
                    }
                    customDialog.dismiss();
                    // Nulling customDialog here lets a later full-screen load create a fresh
                    // dialog without reusing the dismissed one.
                    customDialog = null;
                }
            });
        }
    }

    // 定時更新廣告
    public class timerTask extends TimerTask {
        /**
         * 重新取得廣告
         */
        @Override
        public void run() {
            // Runs on the Timer's own thread. It skips the refresh while the view is hidden, so an
            // off-screen banner keeps its old ad until it is shown again at a later tick.
            if (isShown()) {
                Activity activityCurrent;
                activityCurrent = (Activity) AdView.this.getContext();
                // View changes must happen on the UI thread, so the old banner is cleared through
                // runOnUiThread rather than directly from the timer thread.
                activityCurrent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdView.this.removeAllViews();
                    }
                });

                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        AdvertisingIdClient.Info idInfo = null;
                        try {
                            // getAdvertisingIdInfo blocks, so it runs in doInBackground. Play
                            // Services or I/O failures are logged and leave idInfo null.
                            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        String advertId = null;
                        try {
                            // A null idInfo throws here, and the catch turns it into a null
                            // advertId instead of failing the task.
                            advertId = idInfo.getId();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        return advertId;
                    }

                    @Override
                    protected void onPostExecute(String advertId) {
                        // Unlike getWebAd, this path does not store advertId into Andid. The
                        // request built by handler reuses the ID from the first load.
                        Message message = Message.obtain();
                        message.obj = advertId;
                        message.what = 0;
                        handler.sendMessage(message);

                    }
                };
                task.execute();
            }
        }
    }

    /**
     * Starts one ad load. It clears the current views, fetches the advertising ID in the
     * background, stores it in Andid, then wakes handler on the UI thread to send the ad request.
     */
    private void getWebAd() {
        removeAllViews();

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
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
                String advertId = null;
                try {
                    advertId = idInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return advertId;
            }

            @Override
            protected void onPostExecute(String advertId) {
                Message message = Message.obtain();
                message.obj = advertId;
                message.what = 0;
                // Andid must be set before the message is sent, because handler reads it through
                // getConnParameter when it builds the query. A null here becomes adid=0.
                Andid = advertId;
                handler.sendMessage(message);
            }
        };

        task.execute();
    }

    /**
     * Unlike close, this removes views directly, so it must be called on the UI thread. It leaves
     * customDialog and wvDialog as they are.
     */
    public void releaseAd() {
        removeAllViews();
        if (AdTimer != null)
            AdTimer.cancel();
        AdTimer = null;
    }

    /**
     * Dismisses whichever dialog customDialog currently holds: a full-screen ad or an in-app page
     * opened from an ad. If a page was opened, its wvDialog is destroyed here. customDialog itself
     * is not nulled, so a later close may still see it.
     */
    public void pauseAd() {
        if (customDialog != null && customDialog.isShowing()) {
            // A dismissed video dialog stops its polling thread.
            running = false;

            if (wvDialog != null) {
                wvDialog.loadUrl("about:blank");
                wvDialog.setWebViewClient(null);
                wvDialog.onPause();
                wvDialog.stopLoading();
                wvDialog.destroy();
            }
            customDialog.dismiss();
        }
    }

    /**
     * 取得廣告
     *
     * @param Id                廣告 ID
     * @param WidthLayoutPrams  廣告寬度
     * @param HeightLayoutPrams 廣告高度
     * @param WidthImage        影像寬度
     * @param HeightImage       影像高度
     */
    public void getAd(int Id, int WidthLayoutPrams, int HeightLayoutPrams, int WidthImage, int HeightImage) {
        int osVersion = Build.VERSION.SDK_INT;
        // Below API 19 (KITKAT) no request is made. Only a log line is written, and the listeners
        // get no callback.
        if (osVersion < Build.VERSION_CODES.KITKAT) {
            Log.i("Banner SDK -Info", "SDK Version:" + osVersion + ".Please update to Android 4.4.2 before sending ad request.");
        } else {
            // These two exact size pairs are sent to the scaled path. The image sizes are ignored
            // there, though a RefreshTime stored by the six-argument overload still applies.
            if ((WidthLayoutPrams == 230 && HeightLayoutPrams == 22) || (WidthLayoutPrams == 320 && HeightLayoutPrams == 25)) {
                getAdScaleWithLayoutParams(Id, WidthLayoutPrams, HeightLayoutPrams);

            } else {
                this.Zone = Id;
                this.isFullAd = false;
                this.isScaleWithParent = false;
                this.Width = WidthLayoutPrams;
                this.Height = HeightLayoutPrams;
                this.imageWidth = WidthImage;
                this.imageHeight = HeightImage;
                wd = this.Width;
                // getDeviceInfo divides by Width, so Width must be assigned before this call.
                getDeviceInfo(this.getContext());

                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
                dpi = dm.densityDpi;
                dwidth = dm.widthPixels;
                dheight = dm.heightPixels;
                // The timer is scheduled before the first load, so the first refresh comes one
                // full period after this call, whatever the time the first request takes.
                enableTimer();
                // Sizes are scaled against a 320-wide baseline. For example, a 480-wide layout
                // gives ScreenRatio 1.5, so a 50-unit action icon becomes 75 px before the Height
                // cap in getActionIcon.
                this.ScreenRatio = WidthLayoutPrams / 320f;
                getWebAd();
            }
        }

    }

    /**
     * 取得廣告並設定更新時間
     *
     * @param Id                廣告 ID
     * @param WidthLayoutPrams  廣告寬度
     * @param HeightLayoutPrams 廣告高度
     * @param WidthImage        影像寬度
     * @param HeightImage       影像高度
     * @param RefreshTime       更新時間(1000 = 1秒)
     */
    public void getAd(int Id, int WidthLayoutPrams, int HeightLayoutPrams, int WidthImage, int HeightImage, int RefreshTime) {
        // Stored before delegating, so the enableTimer call inside getAd sees it.
        this.RefreshTime = RefreshTime;
        getAd(Id, WidthLayoutPrams, HeightLayoutPrams, WidthImage, HeightImage);
    }

    /**
     * 依父元件寬度縮放取得廣告
     *
     * @param Id                廣告 ID
     * @param WidthLayoutPrams  廣告寬度
     * @param HeightLayoutPrams 廣告高度
     */
    public void getAdScaleWithLayoutParams(int Id, int WidthLayoutPrams, int HeightLayoutPrams) {
        this.Zone = Id;
        this.isFullAd = false;
        // With isScaleWithParent set, image banners use AspectRatioImageView, and icon sizes come
        // from ParentWidth (set in onMeasure) rather than ScreenRatio.
        this.isScaleWithParent = true;
        this.Width = WidthLayoutPrams;
        this.Height = HeightLayoutPrams;

        getDeviceInfo(this.getContext());
        enableTimer();
        getWebAd();
    }

    /**
     * 依父元件寬度縮放取得廣告並設定更新時間
     *
     * @param Id                廣告 ID
     * @param WidthLayoutPrams  廣告寬度
     * @param HeightLayoutPrams 廣告高度
     * @param RefreshTime       更新時間(1000 = 1秒)
     */
    public void getAdScaleWithLayoutParams(int Id, int WidthLayoutPrams, int HeightLayoutPrams, int RefreshTime) {
        // Stored before delegating, so enableTimer inside the other overload picks it up.
        this.RefreshTime = RefreshTime;
        getAdScaleWithLayoutParams(Id, WidthLayoutPrams, HeightLayoutPrams);
    }

    /**
     * 取得全螢幕廣告 (FullScreen)
     *
     * @param Id 廣告 ID
     */
    public void getFullScreenAd(int Id) {
        // Full-screen ads never refresh. Any banner timer is cancelled, and enableTimer is not
        // called on this path.
        removeAllViews();
        if (AdTimer != null)
            AdTimer.cancel();
        AdTimer = null;

        this.Zone = Id;
        // isFullAd must be true before getDeviceInfo runs, so that ParentRatio is taken from the
        // 640 baseline instead of the division by Width, which is WRAP_CONTENT here.
        this.isFullAd = true;
        this.isScaleWithParent = true;
        this.Width = LayoutParams.WRAP_CONTENT;
        this.Height = LayoutParams.WRAP_CONTENT;
        getDeviceInfo(this.getContext());
        getWebAd();
    }

    /**
     * Created with the default constructor as a field initializer, so it is bound to the Looper of
     * the thread that constructs this view, normally the UI thread. It ignores the message
     * contents and always sends a fresh ad request for the current Zone.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The query string reads Andid at this moment, so the advertising ID stored by
            // getWebAd goes out with the request.
            String para = getConnParameter(getContext());
            WebServiceConnect wsc = new WebServiceConnect(getContext(), GetAdHandler);
            WebServiceDO.WebServiceFuncDO wscWSFuncDO = new WebServiceDO().new WebServiceFuncDO();
            wscWSFuncDO.FuncName = "";
            wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserAd;
            // Zone is appended as the z value and the device parameters follow, each already
            // starting with an ampersand. The body parameter list is left empty, so everything
            // travels in the query.
            wscWSFuncDO.WebServiceUrl = "https://ad.adserver.example/adserver/app.json?z=" + String.valueOf(Zone) + para;
            wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
            wsc.execute(wscWSFuncDO);
        }
    };

    /**
     * 組合連線參數字串
     *
     * @param context
     * @return 連線參數字串
     */
    private String getConnParameter(Context context) {

        // An unknown advertising ID is sent as adid=0 instead of being left out, so the query
        // always has the same fifteen slots.
        String adID;
        if(Andid == null){
            adID = String.format("adid=%s","0");
        }else{
            adID = String.format("adid=%s",Andid);
        }
        DeviceInfo di = new DeviceInfo();

        // Each field comes from its own getConnectionPara call. The values are used as they are,
        // so each must already be a complete key=value pair, as adID is.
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
        String dpi = di.getConnectionPara(context).dpi;

        // Every value gets a leading ampersand, so the result appends straight after z=Zone. The
        // local strTcn goes last and hides the field of the same name.
        return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adID, lat, lng, anID, net, appID, osID, deviceID, ipsID, versionNum, deviceBrand, screenWidth, screenHigh, dpi, strTcn);
    }

    /**
     * 取得螢幕尺寸並計算縮放比例
     *
     * @param context
     */
    private void getDeviceInfo(Context context) {
        Activity activity = (Activity) context;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // lstParams is appended on every call and never cleared in this class, and the request
        // built by handler uses a new empty list instead.
        lstParams.add(new BasicNameValuePair("sw", String.valueOf(metrics.heightPixels)));
        lstParams.add(new BasicNameValuePair("sh", String.valueOf(metrics.widthPixels)));
        if (metrics.heightPixels > metrics.widthPixels) {
            // Both branches compute the same ratio. It is integer division of screen width by the
            // requested Width, stored as a float.
            ParentRatio = metrics.widthPixels / Width;
        } else {
            ParentRatio = metrics.widthPixels / Width;
        }

        if (isFullAd)
            ParentRatio = metrics.widthPixels / 640f;

        lstParams.add(new BasicNameValuePair("plat", "Android"));
    }

    /**
     * 處理廣告回應並顯示廣告
     */
    private Handler GetAdHandler = new Handler() {
        // Overrides dispatchMessage rather than handleMessage, so every message to this handler
        // comes here. Messages with no ResultDO in obj are ignored.
        public void dispatchMessage(Message msg) {

            if (msg != null && msg.obj != null) {
                WebServiceDO.ResultDO rdo = (WebServiceDO.ResultDO) msg.obj;
                // A result of 99 on a full-screen load that still has a timer stops refreshing and
                // shows nothing. Listeners are not told.
                if (rdo.result.equals("99") && isFullAd && AdTimer != null) {
                    AdTimer.cancel();
                    AdTimer = null;
                    return;
                }
                if (rdo.item != null) {
                    View vBanner = null;
                    View vLeft = null;
                    View vRight = null;
                    // Each bannerType is accepted on only one path: 1, 3 and 7 on banners, 5 and 6
                    // on full-screen ads. Otherwise the handler returns without any listener
                    // callback. Type 8 only passes an ID on, and unknown types report failure.
                    switch (rdo.item.bannerType) {
                        case 1:
                            if (isFullAd) {
                                return;
                            }

                            // The choice of builder depends only on whether the image address
                            // contains .gif in any letter case, not on the server's media type.
                            if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                                vBanner = buildTypeGifView(rdo.item);
                            } else
                                vBanner = buildTypeImageView(rdo.item);
                            break;
                        // Type 3 has no break, so on the banner path it falls through into the
                        // type 7 web-view branch.
                        case 3:
                            if (isFullAd)
                                return;
                        case 7:
                            if (isFullAd) {
                                return;
                            }

                            vBanner = buildTypeWebView(rdo.item, Width, Height);
                            break;
                        case 5:
                            if (!isFullAd)
                                return;

                            // A type-5 item with mediaType Image is shown as a bitmap or GIF. Any
                            // other media type is loaded into a web view.
                            if (rdo.item.mediaType.equals("Image")) {
                                if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                                    vBanner = buildTypeGifView(rdo.item);
                                } else
                                    vBanner = buildTypeImageView(rdo.item);
                            } else {
                                vBanner = buildTypeWebView(rdo.item, Width, Height);
                            }
                            break;
                        case 6:
                            if (!isFullAd)
                                return;
                            if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                                vBanner = buildTypeGifView(rdo.item);
                            } else
                                vBanner = buildTypeImageView(rdo.item);

                            // Type 6 builds the main image plus two side buttons, which are laid
                            // out at fixed offsets in the dialog further down.
                            vLeft = buildLeftImageView(rdo.item);
                            vRight = buildRightImageView(rdo.item);
                            break;
                        case 8:
                            // Type 8 builds no view, so neither layout branch below runs. The
                            // success callback at the end is still reached after getFBNativeID.
                            String fbNativeID = rdo.item.bannerFBContent;
                            if (mAdViewLinstener != null) {
                                mAdViewLinstener.getFBNativeID(fbNativeID);
                            }
                            break;
                        default:
                            if (mAdViewLinstener != null) {
                                mAdViewLinstener.setOnAdViewLoadFailResult();
                            }
                            return;
                    }
                    // Banner path. The new view is added to this layout, which timerTask or close
                    // has already cleared.
                    if (vBanner != null && !isFullAd) {
                        ptrADBannerView = vBanner;
                        RelativeLayout.LayoutParams rllp = new LayoutParams(Width, Height);
                        // Web banners take exactly Width by Height, and ScreenRatio is taken from
                        // Width. For example, Width 480 gives 1.5.
                        if (rdo.item.bannerType == 7 || rdo.item.bannerType == 3) {
                            rllp = new LayoutParams(Width, Height);
                            ScreenRatio = Width / 320f;

                            vBanner.setLayoutParams(rllp);

                            addView(vBanner, rllp);

                        } else {
                            // Image banners are fitted inside Width by Height with the smaller
                            // ratio, so the aspect ratio is kept. For example, Width 320, Height
                            // 100 and a 640x100 bitmap give xRatio 0.5 and yRatio 1.0, so the x
                            // branch gives 320x50 and ScreenRatio 1.0.
                            double xRatio = (double) Width / bannerWidth;
                            double yRatio = (double) Height / bannerHeight;

                            // 依素材比例縮放至元件範圍內
                            if (xRatio >= yRatio) {
                                // bannerWidth and bannerHeight come from the GIF builder or from a
                                // finished image download, so an image that is still downloading
                                // leaves the values from an earlier load here.
                                ScreenRatio = (int) (bannerWidth * yRatio) / 320f;
                                rllp = new LayoutParams((int) (bannerWidth * yRatio), (int) (bannerHeight * yRatio));
                            } else {
                                ScreenRatio = (int) (bannerWidth * xRatio) / 320f;
                                rllp = new LayoutParams((int) (bannerWidth * xRatio), (int) (bannerHeight * xRatio));
                            }
                            addView(vBanner, rllp);

                        }

                        if (rdo.item.bannerType == 7) {
                            // The overlay ImageView has no image and uses the same layout params,
                            // so it covers the web banner and takes its taps.
                            View iv = buildType7(rdo.item);
                            addView(iv, rllp);
                        }
                        invalidate();

                        // 動作圖示
                        View vActionIcon = getActionIcon(rdo.item, vBanner);
                        // Icons are added after the banner so they draw above it. Their rules
                        // align to the banner's id, 1.
                        if (vActionIcon != null)
                            addView(vActionIcon);

                        // 廠商圖示
                        View vFactoryIcon = getFactoryIcon(rdo.item, vBanner);
                        if (vFactoryIcon != null)
                            addView(vFactoryIcon);

                        AdView.this.setBackgroundColor(Color.parseColor("#ffffffff"));
                        AdView.this.invalidate();

                        // The impression is reported once per displayed banner: to the item's
                        // impression tracker and to the DMP view receiver (type 1).
                        feebackAction(rdo.item.impTarck, rdo.item.bannerCode);
                        Log.d("onImp", rdo.item.impTarck);
                        feebackEland(rdo.item, 1);
                    } else if (vBanner != null && isFullAd) {
                        if (rdo.item.bannerType == 5) {
                            RelativeLayout.LayoutParams rllp;

                            if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                                // A full-screen GIF fills the dialog. A still image spans the
                                // width with its own height, and both are centred.
                                rllp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                            } else {
                                rllp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                            }

                            rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                            RelativeLayout rlDialog = new RelativeLayout(getContext());
                            // A translucent dark backdrop covers the space around the creative.
                            rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
                            rlDialog.addView(vBanner, rllp);


                            View vActionIcon = getActionIcon(rdo.item, vBanner);
                            if (vActionIcon != null)
                                rlDialog.addView(vActionIcon);


                            // 廠商圖示
                            View vFactoryIcon = getFactoryIcon(rdo.item, vBanner);
                            if (vFactoryIcon != null)
                                rlDialog.addView(vFactoryIcon);

                            RelativeLayout.LayoutParams rllpCancel = new RelativeLayout.LayoutParams((int) (100 * ParentRatio), (int) (100 * ParentRatio));
                            // The close button is pinned to the creative's top-left corner through
                            // its id. Its 100-unit size is scaled by ParentRatio.
                            rllpCancel.addRule(RelativeLayout.ALIGN_LEFT, vBanner.getId());
                            rllpCancel.addRule(RelativeLayout.ALIGN_TOP, vBanner.getId());

                            ImageView ivCancel = new ImageView(getContext());
                            loadBitmapFromSrc(ivCancel, AdImage.dialogClose());
                            rlDialog.addView(ivCancel, rllpCancel);


                            customDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                            // The close button closes this dialog, even after an in-app web page has taken customDialog.
                            final Dialog fullDialog = customDialog;
                            Window window = customDialog.getWindow();
                            // The dialog uses a translucent no-title theme, blurs what is behind
                            // it, and has an empty ColorDrawable background, so only rlDialog
                            // draws.
                            window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                            window.setGravity(Gravity.CENTER);
                            window.setBackgroundDrawable(new ColorDrawable());

                            ivCancel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // Only this type-5 close button notifies the interstitial
                                    // listener. The video dialog's close does not.
                                    if (mAdInterstitialListener != null)
                                        mAdInterstitialListener.onCloseFullAd();

                                    fullDialog.dismiss();
                                }

                            });

                            customDialog.setContentView(rlDialog);
                            customDialog.show();

                            feebackAction(rdo.item.impTarck, rdo.item.bannerCode);
                            feebackEland(rdo.item, 1);

                        } else if (rdo.item.bannerType == 6) {
                            // The type-6 image fills the dialog, and the video, buttons and icons
                            // are stacked on top at offsets from the 640-wide design.
                            RelativeLayout.LayoutParams rllp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                            rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                            RelativeLayout rlDialog = new RelativeLayout(getContext());
                            rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
                            rlDialog.addView(vBanner, rllp);

                            ivVideo = new VideoView(getContext());
                            // The video spans the width, is 352 units tall and starts 470 units
                            // down. With ParentRatio 1.6875 that is 594 px tall at 793 px.
                            RelativeLayout.LayoutParams rllpVideo = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (352 * ParentRatio));
                            rllpVideo.topMargin = (int) (470 * ParentRatio);
                            rlDialog.addView(ivVideo, rllpVideo);

                            Uri video = Uri.parse(rdo.item.videoUrl);
                            ivVideo.setVideoURI(video);
                            ivVideo.setOnTouchListener(new OnTouchListener() {
                                // Any touch on the video dismisses the whole dialog through
                                // pauseAd, which also clears running. Returning true keeps the
                                // touch from reaching views below.
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    pauseAd();
                                    return true;  // 攔截觸控事件
                                }
                            });

                            final String Track = rdo.item.vTrack;
                            ivVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(final MediaPlayer mp) {
                                    // The duration is read once when the player is prepared. The
                                    // polling thread compares positions against it.
                                    running = true;
                                    final long duration = ivVideo.getDuration();
                                    // 每播放 25% 回報一次進度
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            double point = 0.25;
                                            int id = 2;
                                            do {
                                                double rate = ((double) ivVideo.getCurrentPosition()) / duration;
                                                if (rate > point) {
                                                    feebackVideo(Track, id);
                                                    id++;
                                                    point += 0.25;
                                                }
                                                try {
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }

                                            } while (running && ivVideo.getCurrentPosition() < duration);
                                        }
                                    }).start();
                                }
                            });

                            ivVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    running = false;
                                    // Clearing running ends the polling loop, and 5 marks
                                    // completion.
                                    feebackVideo(Track, 5);
                                }

                            });
                            ivVideo.start();

                            // Code 1 is sent right after start is requested, without waiting for
                            // playback to begin.
                            feebackVideo(rdo.item.vTrack, 1);

                            // 動作圖示
                            View vActionIcon = getActionIcon(rdo.item, vBanner);
                            if (vActionIcon != null)
                                rlDialog.addView(vActionIcon);


                            // 廠商圖示
                            View vFactoryIcon = getFactoryIcon(rdo.item, vBanner);
                            if (vFactoryIcon != null)
                                rlDialog.addView(vFactoryIcon);

                            if (vLeft != null) {
                                // The two side buttons are 260x92 units, 850 units down, with left
                                // edges at 30 and 350 units, so they sit side by side in the
                                // 640-wide design.
                                RelativeLayout.LayoutParams rllpLeft = new RelativeLayout.LayoutParams((int) (260 * ParentRatio), (int) (92 * ParentRatio));
                                rllpLeft.topMargin = (int) (850 * ParentRatio);
                                rllpLeft.leftMargin = (int) (30 * ParentRatio);
                                rlDialog.addView(vLeft, rllpLeft);
                            }
                            if (vRight != null) {
                                RelativeLayout.LayoutParams rllpRight = new RelativeLayout.LayoutParams((int) (260 * ParentRatio), (int) (92 * ParentRatio));
                                rllpRight.topMargin = (int) (850 * ParentRatio);
                                rllpRight.leftMargin = (int) (350 * ParentRatio);
                                rlDialog.addView(vRight, rllpRight);
                            }

                            RelativeLayout.LayoutParams rllpCancel = new RelativeLayout.LayoutParams(
                                    (int) (100 * ParentRatio), (int) (100 * ParentRatio));
                            rllpCancel.addRule(RelativeLayout.ALIGN_LEFT, vBanner.getId());
                            rllpCancel.addRule(RelativeLayout.ALIGN_TOP, vBanner.getId());

                            ImageView ivCancel = new ImageView(getContext());
                            loadBitmapFromSrc(ivCancel, AdImage.dialogClose());
                            rlDialog.addView(ivCancel, rllpCancel);


                            customDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                            // The close button closes this dialog, even after an in-app web page has taken customDialog.
                            final Dialog fullDialog = customDialog;
                            Window window = customDialog.getWindow();
                            window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                            window.setGravity(Gravity.CENTER);
                            window.setBackgroundDrawable(new ColorDrawable());

                            ivCancel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Stopping the poll before dismissing keeps the progress
                                    // thread from reporting after the dialog closes.
                                    running = false;
                                    fullDialog.dismiss();
                                }

                            });

                            customDialog.setContentView(rlDialog);
                            customDialog.show();

                            feebackAction(rdo.item.impTarck, rdo.item.bannerCode);
                            feebackEland(rdo.item, 1);
                        }

                    }


                    // Reached for every handled item, including type 8, which builds no view.
                    // Early returns above skip it.
                    if (mAdViewLinstener != null) {
                        mAdViewLinstener.setOnAdViewLoadSuccessResult();
                    }

                }
            }
        }
    };

    /**
     * Only a hasTrack value of 1 triggers AdCheck.writeClipboard with the app ID, banner code and
     * track URL. Null or empty returns at once, and a non-numeric value makes parseInt throw.
     */
    public void seedTracking(WebServiceDO.ItemDO Item) {
        if (Item.hasTrack == null || Item.hasTrack.length() == 0)
            return;
        else {
            if (Integer.parseInt(Item.hasTrack) == 1) {
                AdCheck ac = new AdCheck(getContext());
                ac.writeClipboard(Item.appID, Item.bannerCode, Item.trackUrl);

            }

        }

    }

    /**
     * 建立圖文素材 (image, text)，並添加 Event Listener
     *
     * @param Item 廣告素材資料
     */
    public View buildTypeImageViewText(final WebServiceDO.ItemDO Item) {
        // Builds a row with an optional 50-unit icon scaled by ScreenRatio, followed by the banner
        // text. Clicks are routed by the in and out URL types, not by the numeric codes the other
        // builders use.
        LinearLayout llContent = new LinearLayout(getContext());
        llContent.setOrientation(LinearLayout.HORIZONTAL);
        llContent.setId(1);
        if (Item.bannerImage != null && !Item.bannerImage.equals("")) {
            LinearLayout.LayoutParams lllpIv = new LinearLayout.LayoutParams((int) (50 * ScreenRatio), (int) (50 * ScreenRatio));
            ImageView iv = new ImageView(getContext());
            downloadAndDisplayImage(Item.bannerImage, iv);
            llContent.addView(iv, lllpIv);
        }

        TextView tvText = new TextView(getContext());
        tvText.setText(Item.bannerText);
        llContent.addView(tvText);

        llContent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Item.bannerUrlType != null && Item.bannerUrlType.equals("in")) {
                    showInAppWebview(Item.bannerUrl);
                } else if (Item.bannerUrlType != null && Item.bannerUrlType.equals("out")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.bannerUrl));
                    getContext().startActivity(intent);
                }

                seedTracking(Item);
                feebackAction(Item.impTarck, Item.bannerCode);
            }

        });

        return llContent;
    }

    /**
     * 建立 GIF 動畫素材，並添加 Event Listener
     *
     * @param Item 廣告素材資料
     */
    public View buildTypeGifView(final WebServiceDO.ItemDO Item) {

        GifImageView gifImageView = new GifImageView(getContext());

        // The frame callback returns each decoded frame unchanged, and the stop callback does
        // nothing.
        gifImageView.setOnFrameAvailable(new GifImageView.OnFrameAvailable() {
            @Override
            public Bitmap onFrameAvailable(Bitmap bitmap) {
                return bitmap;
            }
        });

        gifImageView.setOnAnimationStop(new GifImageView.OnAnimationStop() {
            @Override
            public void onAnimationStop() {

            }
        });

        // The GIF bytes are fetched in the background. Animation starts only when they arrive, so
        // the view is blank until then.
        new GifDataDownloader() {
            @Override
            protected void onPostExecute(byte[] bytes) {
                gifImageView.setBytes(bytes);
                gifImageView.startAnimation();
            }
        }.execute(Item.bannerImage);
        gifImageView.setId(1);
        gifImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // For type 7 the HTML address is opened instead of bannerUrl. Type 1 opens an
                // in-app page and type 2 opens an external viewer, and other type values do
                // nothing but report.
                if (Item.bannerType == 7) {
                    if (Item.bannerHtmlUrl != null && Item.bannerUrlType.equals("1")) {
                        showInAppWebview(Item.bannerHtmlUrl);
                    } else if (Item.bannerUrlType != null && Item.bannerUrlType.equals("2")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.bannerHtmlUrl));
                        getContext().startActivity(intent);
                    }
                } else {
                    if (Item.bannerUrlType != null && Item.bannerUrlType.equals("1")) {
                        showInAppWebview(Item.bannerUrl);
                    } else if (Item.bannerUrlType != null && Item.bannerUrlType.equals("2")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.bannerUrl));
                        getContext().startActivity(intent);
                    }
                }
                seedTracking(Item);
                feebackAction(Item.impTarck, Item.bannerCode);
                feebackEland(Item, 2);
            }
        });
        gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // GIF banners report the requested size as their own, so the fit step in GetAdHandler gets
        // equal ratios of 1 and lays them out at exactly Width by Height.
        bannerWidth = Width;
        bannerHeight = Height;

        return gifImageView;
    }

    /**
     * 建立影像素材，並添加 Event Listener
     *
     * @param Item 廣告素材資料
     */
    public View buildTypeImageView(final WebServiceDO.ItemDO Item) {
        ImageView iv = null;
        // AspectRatioImageView is used when scaling with the parent, and getActionIcon reads its
        // drawable's intrinsic size for the icon.
        if (isScaleWithParent) {
            iv = new AspectRatioImageView(getContext());
        } else {
            iv = new ImageView(getContext());
        }
        // The download also records the bitmap's size into bannerWidth and bannerHeight when it
        // finishes, since no tag is set on this view.
        downloadAndDisplayImage(Item.bannerImage, iv);

        iv.setId(1);
        iv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same routing as the GIF builder: type 7 uses the HTML address, and bannerUrlType
                // 1 opens in-app, 2 opens externally. This handler sends the DMP click but not
                // feebackAction.
                if (Item.bannerType == 7) {
                    if (Item.bannerHtmlUrl != null && Item.bannerUrlType.equals("1")) {
                        showInAppWebview(Item.bannerHtmlUrl);
                    } else if (Item.bannerUrlType != null && Item.bannerUrlType.equals("2")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.bannerHtmlUrl));
                        getContext().startActivity(intent);
                    }
                } else {
                    if (Item.bannerUrlType != null && Item.bannerUrlType.equals("1")) {
                        showInAppWebview(Item.bannerUrl);
                    } else if (Item.bannerUrlType != null && Item.bannerUrlType.equals("2")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.bannerUrl));
                        getContext().startActivity(intent);
                    }
                }
                seedTracking(Item);
                feebackEland(Item, 2);
            }
        });
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        return iv;
    }

    /**
     * 建立覆蓋於網頁廣告上的點擊區塊，並添加 Event Listener
     *
     * @param Item 廣告素材資料
     */
    public View buildType7(final WebServiceDO.ItemDO Item) {
        // The view has no image, so it is invisible over the web banner and only captures taps.
        // Each tap always opens bannerUrl externally and reports the click.
        ImageView iv = new ImageView(getContext());
        iv.setId(1);
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.bannerUrl));
                getContext().startActivity(intent);

                seedTracking(Item);
                feebackAction(Item.impTarck, Item.bannerCode);
                feebackEland(Item, 2);
            }
        });
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        return iv;
    }

    /**
     * 建立左側按鈕素材，並添加 Event Listener
     *
     * @param Item 廣告素材資料
     */
    public View buildLeftImageView(final WebServiceDO.ItemDO Item) {
        ImageView iv = new ImageView(getContext());

        downloadAndDisplayImage(Item.bannerImage, iv);

        // Ids 2 and 3 keep the side buttons distinct from the main creative, which uses id 1.
        iv.setId(2);
        iv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Item.bannerType == 7) {
                    if (Item.bannerHtmlUrl != null && Item.bannerUrlType.equals("1")) {
                        showInAppWebview(Item.bannerHtmlUrl);
                    } else if (Item.bannerUrlType != null && Item.bannerUrlType.equals("2")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.bannerHtmlUrl));
                        getContext().startActivity(intent);
                    }
                } else {
                    // Outside type 7, the left button opens leftUrl with the same 1 and 2 rules as
                    // the banner.
                    if (Item.bannerUrlType != null && Item.bannerUrlType.equals("1")) {
                        showInAppWebview(Item.leftUrl);
                    } else if (Item.bannerUrlType != null && Item.bannerUrlType.equals("2")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.leftUrl));
                        getContext().startActivity(intent);
                    }
                }
                seedTracking(Item);
                feebackAction(Item.impTarck, Item.bannerCode);
            }
        });
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        return iv;
    }

    /**
     * 建立右側按鈕素材，並添加 Event Listener
     *
     * @param Item 廣告素材資料
     */
    public View buildRightImageView(final WebServiceDO.ItemDO Item) {
        ImageView iv = new ImageView(getContext());
        downloadAndDisplayImage(Item.bannerImage, iv);

        iv.setId(3);
        iv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Item.bannerType == 7) {
                    if (Item.bannerHtmlUrl != null && Item.bannerUrlType.equals("1")) {
                        showInAppWebview(Item.bannerHtmlUrl);
                    } else if (Item.bannerUrlType != null && Item.bannerUrlType.equals("2")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.bannerHtmlUrl));
                        getContext().startActivity(intent);
                    }
                } else {
                    if (Item.bannerUrlType != null && Item.bannerUrlType.equals("1")) {
                        // The right button mirrors the left one but opens rightUrl.
                        showInAppWebview(Item.rightUrl);
                    } else if (Item.bannerUrlType != null && Item.bannerUrlType.equals("2")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.rightUrl));
                        getContext().startActivity(intent);
                    }
                }
                seedTracking(Item);
                feebackAction(Item.impTarck, Item.bannerCode);
            }
        });
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        return iv;
    }

    /**
     * 建立網頁素材 (HTML)，並添加 Event Listener
     *
     * @param Item 廣告素材資料
     */
    @SuppressLint("SetJavaScriptEnabled")
    public View buildTypeWebView(final WebServiceDO.ItemDO Item, int width, int height) {
        WebView wv = new WebView(getContext());
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        // 依螢幕寬度決定畫布的縮放倍率
        if (dwidth == 1080 || dwidth == 1920) {
            iheight = (int) (height * 1.33);
            iwidth = (int) (width * 1.33);
        }
        else if (dwidth == 1440 || dwidth == 2560) {
            iheight = height * 1;
            iwidth = width * 1;
        }
        else {
            if (dwidth == 480 || dwidth == 800) {
                iheight = (int) (height * 2.7);
                iwidth = (int) (width * 2.7);
            }
            else {
                iheight = height * 2;
                iwidth = width * 2;
            }

        }
        // Every navigation the page tries is sent to an external viewer. Returning true keeps the
        // banner WebView on its own content.
        wv.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (Item.bannerType == 7) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);
                }
                return true;
            }

            public void onPageFinished(WebView view, String url) {

                String js = "location.reload(false);return document.getElementById('swiffycontainer').style.height;})();";
                // The canvas element is resized to iwidth by iheight after the page loads. These
                // fields are read when the page finishes, so a later buildTypeWebView call changes
                // the size used here.
                js = "(function(){var htmlCanvas = document.getElementById('canvas');htmlCanvas.style.width='" + "" + String.valueOf(iwidth) + "px';htmlCanvas.style.height='" + String.valueOf(iheight) + "px';return document.getElementById('canvas').height;})();";
                view.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });

                // The same size is applied to the element named swiffycontainer, and the returned
                // value is ignored.
                js = "(function(){var htmlCanvas = document.getElementById('swiffycontainer');htmlCanvas.style.width='" + "" + String.valueOf(iwidth) + "px';htmlCanvas.style.height='" + String.valueOf(iheight) + "px';return htmlCanvas.style.height;})();";
                view.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            }


        });

        // Type 7 treats bannerImage as an address to load. Every other type treats it as inline
        // HTML with no base URL.
        if (Item.bannerType != 7)
            wv.loadDataWithBaseURL(null, Item.bannerImage, "text/html; charset=utf-8", "UTF-8", null);
        else
            wv.loadUrl(Item.bannerImage);

        wv.setId(1);

        return wv;
    }

    /**
     * Puts a head with a viewport meta tag of the given width in front of htmlText and appends
     * closing body and html tags. For example, width 320 sets the viewport to 320 with user
     * scaling on.
     */
    public static String changedHeaderHtml(String htmlText, String width) {
        String head = "<head>"
                + "<meta name=\"viewport\" content=\"width="
                + width + ", user-scalable=yes\" /></head>";
        String closedTag = "</body></html>";
        return head + htmlText + closedTag;
    }

    /**
     * 建立廠商圖示
     *
     * @param Item 廣告素材資料
     */
    private View getFactoryIcon(final WebServiceDO.ItemDO Item, View v) {
        ImageView ivFactoryIcon = new ImageView(getContext());
        // Only iconDisplay 1 loads an image. An empty icon address uses the built-in logo,
        // otherwise the icon is downloaded. With any other value the view is still returned,
        // imageless but clickable.
        if (Item.iconDisplay.equals("1")) {
            if (Item.icon.equals("")) {
                loadBitmapFromSrc(ivFactoryIcon, AdImage.mfLogo());
            } else {
                // The tag tells downloadAndDisplayImage that this is the vendor icon, so its
                // bitmap size does not overwrite bannerWidth and bannerHeight.
                ivFactoryIcon.setTag(Item.icon);
                downloadAndDisplayImage(Item.icon, ivFactoryIcon);
            }
        }

        RelativeLayout.LayoutParams rllp;
        if (!isScaleWithParent) {
            // 15 units scaled by ScreenRatio, or by ParentWidth against 320 when scaling with the
            // parent. A 1080 px parent gives 15*1080/320 = 50 px.
            rllp = new LayoutParams((int) (15 * ScreenRatio), (int) (15 * ScreenRatio));
        } else {
            rllp = new LayoutParams(15 * ParentWidth / 320, 15 * ParentWidth / 320);
        }
        // Pinned to the banner's bottom-right corner through the banner's id.
        rllp.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
        rllp.addRule(RelativeLayout.ALIGN_BOTTOM, v.getId());
        ivFactoryIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.iconUrl));
                getContext().startActivity(intent);
            }
        });
        ivFactoryIcon.setLayoutParams(rllp);
        return ivFactoryIcon;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Records the width offered by the parent at each measure pass. It stays 0 until the first
        // pass, so icon sizes computed from it before layout come out as 0.
        ParentWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

    /**
     * 建立動作 ICON
     *
     * @param Item 廣告素材資料
     */
    private View getActionIcon(final WebServiceDO.ItemDO Item, View v) {

        // Returns null unless hasAction is 1, and callers skip adding a null.
        if (Item.hasAction.equals("1")) {
            ImageView iv = new ImageView(getContext());
            RelativeLayout.LayoutParams rllp;
            if (!isScaleWithParent) {
                // The icon is 50 units scaled by ScreenRatio, capped at the banner Height. With
                // ScreenRatio 1.5 and Height 50, 75 is capped to 50x50.
                if ((int) (50 * ScreenRatio) > Height) {
                    rllp = new LayoutParams(Height, Height);
                } else
                    rllp = new LayoutParams((int) (50 * ScreenRatio), (int) (50 * ScreenRatio));
            } else {
                // The banner image may still be downloading, with no drawable yet.
                if (v instanceof AspectRatioImageView && ((AspectRatioImageView) v).getDrawable() != null) {
                    // The icon takes the banner's displayed height when that is smaller than 50
                    // units of a 320 design. With ParentWidth 1080 and a 640x96 image, the height
                    // is 162, under 168 (50*1080/320), so the icon is 162x162.
                    int iHeight = (ParentWidth * ((AspectRatioImageView) v).getDrawable().getIntrinsicHeight() / ((AspectRatioImageView) v).getDrawable().getIntrinsicWidth());
                    if (iHeight < 50 * ParentWidth / 320)
                        rllp = new LayoutParams(iHeight, iHeight);
                    else {
                        rllp = new LayoutParams(50 * ParentWidth / 320, 50 * ParentWidth / 320);
                    }
                } else {
                    rllp = new LayoutParams(50 * ParentWidth / 320, 50 * ParentWidth / 320);
                }
            }
            // Pinned to the banner's top-right through its id. CENTER_VERTICAL also centres it
            // within this layout.
            rllp.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
            rllp.addRule(RelativeLayout.ALIGN_TOP, v.getId());
            rllp.addRule(RelativeLayout.CENTER_VERTICAL);

            if (Item.actionName.equals(FUNC_EMAIL)) {
                loadActionBitmapFromSrc(iv, R.raw.func_mail);
                iv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Subject and body are URL-encoded into the mailto URI, and the
                            // chooser lets the user pick a mail app. This action sends no
                            // impression report.
                            String uriText = "mailto:someone@example.com?subject="
                                    + URLEncoder.encode(Item.actionText, "UTF-8")
                                    + "&body=" + URLEncoder.encode(Item.actionText2, "UTF-8");

                            Uri uri = Uri.parse(uriText);

                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                            sendIntent.setData(uri);
                            getContext().startActivity(Intent.createChooser(sendIntent,"Send Email"));

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                });
            } else if (Item.actionName.equals(FUNC_LINE)) {
                loadActionBitmapFromSrc(iv, R.raw.func_line);
                iv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        feebackAction(Item.impTarck, Item.bannerCode);
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // Sends plain text straight to the named activity of the package in
                            // LINE_PACKAGE_NAME. If that app is missing, the start fails and the
                            // exception is swallowed, so the tap does nothing.
                            intent.setClassName(LINE_PACKAGE_NAME,
                                    LINE_CLASS_NAME);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, Item.actionText);
                            getContext().startActivity(intent);

                        } catch (Exception e) {
                        }

                    }

                });
            } else if (Item.actionName.equals(FUNC_MAP)) {
                loadActionBitmapFromSrc(iv, R.raw.func_map);
                iv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        feebackAction(Item.impTarck, Item.bannerCode);
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(GOOGLE_MAP_URL + Item.actionText));
                        getContext().startActivity(intent);
                    }

                });
            } else if (Item.actionName.equals(FUNC_SMS)) {
                loadActionBitmapFromSrc(iv, R.raw.func_sms);
                iv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        feebackAction(Item.impTarck, Item.bannerCode);
                        // actionText is the recipient number and actionText2 the prefilled message
                        // body.
                        Uri uri = Uri.parse("smsto:" + Item.actionText);
                        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                        it.putExtra("sms_body", Item.actionText2);
                        getContext().startActivity(it);
                    }

                });
            } else if (Item.actionName.equals(FUNC_CAL)) {
                loadActionBitmapFromSrc(iv, R.raw.func_calendar);
                iv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            feebackAction(Item.impTarck, Item.bannerCode);
                            // Start and end must be in yyyy-MM-dd HH:mm form. A parse failure, or
                            // no app to take the insert, is swallowed, though the report above has
                            // already been sent.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            Date dtStart = sdf.parse(Item.actionStartDate);
                            Date dtEnd = sdf.parse(Item.actionEndDate);
                            long lStartTime = dtStart.getTime();
                            long lEndTime = dtEnd.getTime();
                            Intent intent = new Intent(Intent.ACTION_INSERT);
                            intent.setType("vnd.android.cursor.item/event");
                            intent.putExtra(Events.TITLE, Item.actionText);
                            intent.putExtra(Events.DESCRIPTION, Item.actionText2);
                            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, lStartTime);
                            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, lEndTime);
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                        }
                    }

                });
            } else if (Item.actionName.equals(FUNC_TEL)) {
                loadActionBitmapFromSrc(iv, R.raw.func_call);
                iv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        feebackAction(Item.impTarck, Item.bannerCode);
                        // ACTION_DIAL only fills in the dialler with actionText and does not place
                        // the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                                .parse("tel:" + Item.actionText));
                        getContext().startActivity(intent);
                    }

                });
            } else if (Item.actionName.equals(FUNC_APP)) {
                loadActionBitmapFromSrc(iv, R.raw.func_download);
                iv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        feebackAction(Item.impTarck, Item.bannerCode);
                        // The app, url and web actions behave the same way: actionText opens as an
                        // address in an external viewer.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.actionText));
                        getContext().startActivity(intent);
                    }

                });

            } else if (Item.actionName.equals(FUNC_URL)) {
                loadActionBitmapFromSrc(iv, R.raw.func_url);
                iv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        feebackAction(Item.impTarck, Item.bannerCode);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.actionText));
                        getContext().startActivity(intent);
                    }

                });
            } else if (Item.actionName.equals(FUNC_WEB)) {
                loadActionBitmapFromSrc(iv, R.raw.func_web);
                iv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        feebackAction(Item.impTarck, Item.bannerCode);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.actionText));
                        getContext().startActivity(intent);
                    }

                });
            } else if (Item.actionName.equals(FUNC_FB)) {
                loadActionBitmapFromSrc(iv, R.raw.func_fb);

                iv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        feebackAction(Item.impTarck, Item.bannerCode);

                        // This action chooses in-app or external display by bannerUrlType in or
                        // out, so with the numeric codes other builders use it only reports the
                        // click.
                        if (Item.bannerUrlType != null && Item.bannerUrlType.equals("in")) {
                            showInAppWebview(MessageFormat.format("https://www.facebook.com/sharer/sharer.php?u={0}&t=1234", Item.actionText));
                        } else if (Item.bannerUrlType != null && Item.bannerUrlType.equals("out")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MessageFormat.format("https://www.facebook.com/sharer/sharer.php?u={0}&t=1234", Item.actionText)));
                            getContext().startActivity(intent);
                        }
                    }

                });
            }
            iv.setLayoutParams(rllp);
            return iv;
        }
        return null;
    }

    /**
     * 將內建圖片顯示於元件
     *
     * @param iv        圖片元件
     * @param imageCode 圖片 {@link AdImage}
     */
    private void loadBitmapFromSrc(ImageView iv, Bitmap imageCode) {
        iv.setImageBitmap(imageCode);
    }

    /**
     * 將 raw 資源圖片顯示於元件
     *
     * @param iv            圖片元件
     * @param imageResourse raw 資源 ID
     */
    private void loadActionBitmapFromSrc(ImageView iv, int imageResourse) {
        // Each call decodes the raw resource again into a new bitmap, with no caching between
        // icons.
        Resources myResourse = getResources();
        InputStream is = myResourse.openRawResource(imageResourse);
        Bitmap bmp = BitmapFactory.decodeStream(is);
        iv.setImageBitmap(bmp);
    }

    /**
     * Downloads off the UI thread and sets the bitmap when done. A failed download leaves the view
     * empty.
     */
    public void downloadAndDisplayImage(final String url, final ImageView imageView) {
        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                return loadImage(url);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                // The vendor icon, tagged with its address, keeps the banner's size.
                if (!url.equals(imageView.getTag())) {
                    bannerWidth = bitmap.getWidth();
                    bannerHeight = bitmap.getHeight();
                }
                imageView.setImageBitmap(bitmap);
            }
        };

        task.execute();
    }

    /**
     * Any failure (bad address, network, decode) is logged and gives null, which onPostExecute
     * treats as nothing to show.
     */
    private static Bitmap loadImage(String url) {
        try {
            URL imgurl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imgurl
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 以內嵌網頁顯示網址
     *
     * @param url 網址
     */
    private void showInAppWebview(String url) {
        // This replaces customDialog, and the field keeps the page dialog. That is why the
        // full-screen close buttons capture their own dialog in fullDialog.
        customDialog = new Dialog(getContext(),
                android.R.style.Theme_Translucent_NoTitleBar);
        Window window = customDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable());
        // requestFeature must run before setContentView further down, or the window rejects it.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout rlDialog = new RelativeLayout(getContext());

        LinearLayout llFunc = new LinearLayout(getContext());
        llFunc.setOrientation(LinearLayout.HORIZONTAL);
        llFunc.setId(2);

        ImageView btnCancel = new ImageView(getContext());
        loadBitmapFromSrc(btnCancel, AdImage.close());
        ImageView btnPrevious = new ImageView(getContext());
        loadBitmapFromSrc(btnPrevious, AdImage.previous());

        ImageView btnNext = new ImageView(getContext());
        loadBitmapFromSrc(btnNext, AdImage.next());

        ImageView btnReload = new ImageView(getContext());
        loadBitmapFromSrc(btnReload, AdImage.reload());

        float fScreenDPI = getContext().getResources().getDisplayMetrics().density;

        // The four buttons have weight 1 in a 30 dp tall bar, so they split the width equally.
        LinearLayout.LayoutParams lpFunc = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (30 * fScreenDPI));
        lpFunc.weight = 1;

        llFunc.addView(btnPrevious, lpFunc);
        llFunc.addView(btnNext, lpFunc);
        llFunc.addView(btnReload, lpFunc);
        llFunc.addView(btnCancel, lpFunc);

        llFunc.setBackgroundColor(Color.parseColor("#2ECCFA"));

        RelativeLayout.LayoutParams rlFunc = new LayoutParams(LayoutParams.FILL_PARENT, (int) (30 * fScreenDPI));
        rlFunc.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        rlDialog.addView(llFunc, rlFunc);

        wvDialog = new WebView(getContext());
        wvDialog.getSettings().setJavaScriptEnabled(true);
        wvDialog.getSettings().setPluginState(WebSettings.PluginState.ON);
        wvDialog.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        wvDialog.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links open externally, and the custom velvozo: scheme is turned into an
                // http address and played as mp4. Every other address returns false, so the
                // WebView loads it itself.
                if (url.length() > 0) {
                    String ssString;
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        getContext().startActivity(intent);
                        return true;
                    } else if (url.startsWith("velvozo:")) {
                        // 自訂協定改為 http 並以影片播放器開啟
                        ssString = url.replaceAll("velvozo:", "http:");
                        ssString = URLDecoder.decode(ssString);
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(ssString);
                        it.setDataAndType(uri, "video/mp4");
                        getContext().startActivity(it);
                        return true;

                    }
                }

                return false;
            }

        });

        wvDialog.setWebChromeClient(new WebChromeClient());

        wvDialog.loadUrl(url);

        RelativeLayout.LayoutParams rlWebView = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // The page fills the space above the button bar, found through the bar's id 2.
        rlWebView.addRule(RelativeLayout.ABOVE, llFunc.getId());

        rlDialog.addView(wvDialog, rlWebView);

        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel blanks and stops the page but does not destroy wvDialog. Destroying is
                // left to close and pauseAd.
                try {
                    if (wvDialog != null) {
                        wvDialog.loadUrl("about:blank");
                        wvDialog.setWebViewClient(null);
                        wvDialog.onPause();
                        wvDialog.stopLoading();
                    }
                } catch (Exception e) {
                }
                customDialog.dismiss();
            }
        });

        btnPrevious.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                wvDialog.goBack();
            }

        });

        btnNext.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                wvDialog.goForward();
            }

        });

        btnReload.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                wvDialog.reload();
            }

        });
        customDialog.setContentView(rlDialog);

        customDialog.show();

        // The key listener is set after show, and still applies to later presses.
        customDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back gets the same teardown as cancel. Returning false lets the event go on to
                // the dialog's default handling after the dismiss.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    try {
                        if (wvDialog != null) {
                            wvDialog.loadUrl("about:blank");
                            wvDialog.setWebViewClient(null);
                            wvDialog.onPause();
                            wvDialog.stopLoading();
                        }
                    } catch (Exception e) {
                    }

                    dialog.dismiss();
                }
                return false;
            }
        });
    }

    /**
     * 回報追蹤 feeback
     *
     * @param impTrack 追蹤網址
     */
    private void feebackAction(String impTrack, String AdId) {
        // A null handler means the tracker's response is not read. The request is fire-and-forget.
        WebServiceConnect wsc = new WebServiceConnect(this.getContext(), null);
        WebServiceDO.WebServiceFuncDO wscWSFuncDO = new WebServiceDO().new WebServiceFuncDO();
        wscWSFuncDO.FuncName = "";
        wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;
        // &d=2 is appended to the tracker address as given, so impTrack must already contain a
        // query for the result to be well formed.
        wscWSFuncDO.WebServiceUrl = impTrack + "&d=2";
        Log.d("WebServiceUrl:", wscWSFuncDO.WebServiceUrl);
        List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();
        wscWSFuncDO.lstParams = lstFeebackParams;
        wsc.execute(wscWSFuncDO);
    }

    /**
     * 回報影片播放進度 feeback
     *
     * @param vTrack 影片追蹤網址
     * @param Id     播放進度代碼
     */
    private void feebackVideo(String vTrack, int Id) {
        WebServiceConnect wsc = new WebServiceConnect(this.getContext(), null);
        WebServiceDO.WebServiceFuncDO wscWSFuncDO = new WebServiceDO().new WebServiceFuncDO();
        wscWSFuncDO.FuncName = "";
        wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;
        // The progress code is appended straight onto the track address. Code 3 on an address
        // ending in an equals sign sends that address plus 3.
        wscWSFuncDO.WebServiceUrl = vTrack + String.valueOf(Id);

        List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();
        wscWSFuncDO.lstParams = lstFeebackParams;

        wsc.execute(wscWSFuncDO);
    }

    /**
     * 回報 DMP 曝光或點擊
     *
     * @param Item 廣告素材資料
     * @param type 1 = 曝光，其他 = 點擊
     */
    private void feebackEland(WebServiceDO.ItemDO Item, int type) {
        String strOSVersion = android.os.Build.VERSION.RELEASE;
        String strBrand = android.os.Build.BRAND;
        WebServiceConnect wsc = new WebServiceConnect(this.getContext(), null);
        WebServiceDO.WebServiceFuncDO wscWSFuncDO = new WebServiceDO().new WebServiceFuncDO();
        wscWSFuncDO.FuncName = "";
        wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;
        DeviceInfo dInfo = new DeviceInfo();
        // 曝光
        if (type == 1) {
            // Colons in Item.p become commas in the info field, and gl is always 0,0.
            // MessageFormat prints a null Andid as the text null.
            wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://dmp.dmp-receiver.example/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", Item.p.replace(":", ","), Andid, "0,0", strBrand, strOSVersion , dInfo.getNetWork(this.getContext()) ,dInfo.getConnectionPara(this.getContext()).strTcn);
        }
        // 點擊
        else {
            // Any type other than 1 goes to the click receiver, and the builders pass 2.
            wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://dmp.dmp-receiver.example/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", Item.p.replace(":", ","), Andid, "0,0", strBrand, strOSVersion, dInfo.getNetWork(this.getContext()) ,dInfo.getConnectionPara(this.getContext()).strTcn);
        }
        List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();
        wscWSFuncDO.lstParams = lstFeebackParams;
        wsc.execute(wscWSFuncDO);
    }

    /**
     * Receives load success or failure and the type-8 ID. Only the most recent listener is kept.
     */
    public void setOnAdViewLoaded(AdViewLinstener Linstener) {
        this.mAdViewLinstener = Linstener;

    }

    public void setOnAdInterstitialListener(AdInterstitialListener Linstener) {
        this.mAdInterstitialListener = Linstener;

    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }

}
