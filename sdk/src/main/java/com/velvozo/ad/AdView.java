/*
 * Loads one ad from an ad server into this RelativeLayout, lays out its creative by banner type,
 * and reports impressions, clicks, viewability and errors to tracking endpoints. getAd stores the
 * zone and the dp size and then resolves the advertising ID in the background. requestAd then
 * sends the zone and device parameters through AdManage.webserviceConnect, and its callback parses
 * the reply into rdo for setAd. setAd starts a download or reachability task chosen by bannerType;
 * each task reports OnAdViewLoadSuccess or OnAdViewLoadFail. After success the host calls show(),
 * which builds the view and passes it to setBannerAd to add it and start impression and
 * viewability tracking. Shared state (rdo, Andid, Zone, bitmapList, adGifImageUrl, the checkview
 * flags) ties these steps together, and an optional refresh loop reruns requestAd until a failure
 * or releaseAd stops it.
 */
package com.velvozo.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdViewListener;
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
 * Holds at most one ad at a time: each parsed response replaces rdo, and show() relies on
 * bitmapList or adGifImageUrl being filled by the task that setAd started, so it should run only
 * after the load-success callback.
 */
@SuppressLint("NewApi") public class AdView extends RelativeLayout {
    /* define */
    private final String LINE_PACKAGE_NAME = "jp.naver.line.android";
    private final String LINE_CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
    private final String GOOGLE_MAP_URL = "geo:0,0?q=";
    /**
     * A compile-time false, so the WebView remote-debugging branch in buildTypeWebView stays off
     * unless this constant is changed.
     */
    public final static boolean DEVELOPER_MODE = false;
    /**
     * Log tag for the debug output that is gated by outputDebugInfo.
     */
    private static final String TAG = "AdCompanyAd";

    /* Data type class */
    private WebServiceDO.ResultDO rdo; //  ad

    /* widget */
    private List<Bitmap> bitmapList;
    private AsyncTask mMyTask;
    /**
     * Both handlers bind to the looper of the thread that constructs the view (normally the UI
     * thread). This one drives the periodic reload.
     */
    private Handler refreshAdHandler = new Handler();
    /**
     * Delays the viewability ping by 1000 ms; releaseAd removes any pending ping.
     */
    private Handler activeViewHandler = new Handler();
    private Runnable refreshAdRunnable;
    private Runnable activeViewRunnable;

    /**
     * When true, logs the raw JSON reply, each tracking type number and the viewability messages.
     */
    public boolean outputDebugInfo;
    private int Width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int Height = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Reload interval in milliseconds. At 0, setRefreshTime returns before any loop starts; getAd
     * with refreshState true sets 120000, a reload every two minutes.
     */
    private int RefreshAdTime = 0;
    private int Zone;
    /**
     * Kept for GIF creatives. httpStatusCode only checks that this URL answers; buildTypeGifView
     * fetches the bytes later, at show time.
     */
    private String adGifImageUrl;
    /**
     * Third-party click trackers gathered from the third-party response. Every click fires every
     * entry through setThirdPatryClickTrackUrl.
     */
    private ArrayList<String> clickTrackUrlArray = new ArrayList<>();
    /**
     * Advertising ID from Play services, or "0" when it cannot be read. It stays null until the
     * task in getWebAd finishes.
     */
    private String Andid;
    /**
     * Width taken from the measure spec in onMeasure.
     */
    private int ParentWidth = 0;
    /**
     * Ad width and height in dp from AdSize. Each use multiplies them by the display density to
     * get pixels.
     */
    private int ad_W;
    private int ad_H;

    /* listener */
    private AdViewListener mAdViewListener;
    /**
     * Fetched only for type 11 ads in setAd.
     */
    AudioManager mAudioManager;

    /* Video */
    private AdVideoView adVideoView;

    /* activeViewLog */
    private boolean firstAdLocal;
    /**
     * Set once the view has been found hidden or outside the screen band, or on the first scroll
     * inside a ListView.
     */
    private boolean checkview1;
    /**
     * True when the last onWindowsChanged found the view inside the screen band.
     */
    private boolean checkview2;
    /**
     * Set by the delayed scroll runnable when the view is still in the band a second later.
     */
    private boolean checkview3;

    /**
     * None of the constructors starts a load; the host must call getAd.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * defStyle is not passed on to the superclass.
     */
    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    public AdView(Context context) {
        super(context);
    }

    /**
     * A refreshtime of 0 leaves refresh off. Any other value is stored and refreshAD schedules the
     * first reload that many milliseconds later.
     */
    private void setRefreshTime(int refreshtime) {
        if (refreshtime == 0)
            return;
        this.RefreshAdTime = refreshtime;
        refreshAD();
    }

    /**
     * Clears old views, then reads the advertising ID off the main thread because
     * getAdvertisingIdInfo blocks. onPostExecute runs on the UI thread and calls requestAd only
     * after Andid is set, so the first request carries the ID or "0".
     */
    private void getWebAd() {
        removeAllViews();
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override protected String doInBackground(Void... params) {
                // Any of the three caught failures leaves idInfo null, which the next block turns
                // into "0".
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
                String advertId = "0";
                // When idInfo is null, getId throws a NullPointerException that is caught here,
                // leaving advertId at "0"; a null ID is also mapped to "0" on return.
                try {
                    advertId = idInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return advertId == null ? "0" : advertId;
            }

            @Override protected void onPostExecute(String advertId) {
                Andid = advertId;
                requestAd();
            }
        };
        // Runs on AsyncTask's default executor; the ad request waits for it.
        task.execute();
    }

    /**
     * Removes child views and any pending refresh and viewability runnables. Tasks that are
     * already running are not cancelled here, so their callbacks can still reach the listener.
     */
    public void releaseAd() {
        this.removeAllViews();
        refreshAdHandler.removeCallbacks(refreshAdRunnable);
        activeViewHandler.removeCallbacks(activeViewRunnable);
    }

    /**
     * Stores the zone and the dp size, sends the "firsttime" value through postblueKai, then
     * starts the ID lookup that leads to requestAd. Calling it again loads a fresh ad with the new
     * zone and size.
     */
    public void getAd(int Id, AdSize adSize) {
        this.Zone = Id;
        ad_W = adSize.getAdWidth();
        ad_H = adSize.getAdHeight();
        postblueKai("firsttime");
        getWebAd();
    }

    /**
     * getAd runs first so the initial load starts at once; setRefreshTime then starts the 120000
     * ms loop when refreshState is true and does nothing for 0.
     */
    public void getAd(int Id, AdSize adSize, boolean refreshState) {
        if (refreshState) {
            this.RefreshAdTime = 120000;
        } else {
            this.RefreshAdTime = 0;
        }
        getAd(Id, adSize);
        setRefreshTime(RefreshAdTime);
    }

    /********* private method *********/
    private String getConnParameter(Context context) {
        String adID;
        if (Andid == null) {
            // A null Andid is sent as adid=0.
            adID = String.format("adid=%s", "0");
        } else {
            adID = String.format("adid=%s", Andid);
        }
        DeviceInfo di = new DeviceInfo();
        String lat = di.getConnectionPara(context).lat;
        String lng = di.getConnectionPara(context).lng;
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
        String osVer = di.getConnectionPara(context).osVer;

        // Fourteen placeholders: the adid pair followed by the thirteen device values, each
        // preceded by '&'.
        return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adID, lat, lng, net, appID, osID,
                deviceID, ipsID, versionNum, deviceBrand, screenWidth, screenHigh, dpi, osVer);
    }

    /**
     * Clears the views and sends the ad request. The callback treats "error" or "error1" as a
     * failure: it stops the refresh loop and notifies the listener. Any other reply is parsed and
     * passed to setAd, which also handles a null parse.
     */
    private void requestAd() {
        removeAllViews();
        AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(getContext());
        admanage.setOnAdManageLoaded(new AdManageListener() {
            @Override public void getJsonObj(String requestResult) {

                // Both marker strings take the failure path; any other text is handed to the
                // parser.
                if (requestResult.equals("error") || requestResult.equals("error1")) {
                    refreshAdHandler.removeCallbacks(refreshAdRunnable);
                    /* AdManage ERROR */
                    if (mAdViewListener != null) {
                        mAdViewListener.OnAdViewLoadFail();
                    }
                } else {
                    WebServiceDO.ResultDO resultDO = AdManage.parserAd(requestResult);
                    setAd(resultDO);
                }
            }

            // Receives a failing request URL from AdManage and reports it as a type 5 error.
            // setFeebackTrack adds the zone, the ID and the device fields to it.
            @Override public void getOnRequestErrorURL(String url) {
                setFeebackTrack(5, url);
                /* Handler pause */
                refreshAdHandler.removeCallbacks(refreshAdRunnable);
                /* onError */
                if (mAdViewListener != null) {
                    mAdViewListener.OnAdViewLoadFail();
                }
            }
        });

        admanage.setZoneId(String.valueOf(Zone));
        // String.valueOf turns a null Andid into the text "null".
        admanage.setAdid(String.valueOf(Andid));
        String para = getConnParameter(getContext());
        String bUrl = "https://ad.adnetwork.example/adserver/app.json?z=";
        // The request URL is the fixed endpoint, then the zone number, then the suffix from
        // getConnParameter.
        String requestUrl = bUrl + String.valueOf(Zone) + para;
        // Guard against an empty URL: it reports error type 1 with p=0, stops refresh and notifies
        // failure before any network call.
        if (requestUrl.length() == 0 || requestUrl.length() < 1) {
            String sendErrorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "1");
            setFeebackTrack(5, sendErrorURL);
            /* Handler pause */
            refreshAdHandler.removeCallbacks(refreshAdRunnable);
            /* onError */
            if (mAdViewListener != null) {
                mAdViewListener.OnAdViewLoadFail();
            }
            return;
        }
        admanage.execute(requestUrl);
    }

    /**
     * A null parse is reported as an error. A result of "0" means no ad and notifies failure.
     * Otherwise bannerType picks the next step: types 1, 7, 9 and 11 wait for a download or status
     * task to report success, while 3 and 12 succeed at once because show() builds their WebView
     * or VideoView directly.
     */
    private void setAd(WebServiceDO.ResultDO parseResult) {

        if (parseResult != null) {

            rdo = parseResult;
            if (outputDebugInfo) {
                // Logs the static jsonValue on AdManage.webserviceConnect, the last raw reply it
                // stored.
                Log.d(TAG, AdManage.webserviceConnect.jsonValue);
            }

            // The result field is compared as a string; "0" counts as a failed load even when an
            // item is present.
            if (rdo.result.equals("0")) {
                if (mAdViewListener != null)
                    mAdViewListener.OnAdViewLoadFail();
            } else {

                switch (rdo.item.bannerType) {
                case 1:
                    // Matches ".gif" anywhere in the lowercased URL, so "…/BANNER.GIF?v=2" takes
                    // the GIF path and the status task only checks that the URL answers with HTTP
                    // 200.
                    if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {    // Gif only download url
                        adGifImageUrl = rdo.item.bannerImage;
                        mMyTask = new httpStatusCode().execute(adGifImageUrl);

                    } else {    // Image
                        mMyTask = new DownloadTask().execute(rdo.item.bannerImage);
                    }
                    break;
                case 3:
                    if (mAdViewListener != null) {
                        mAdViewListener.OnAdViewLoadSuccess();
                    }
                    break;
                case 7:
                    // For type 7, bannerImage holds the iframe source that buildTypeWebView
                    // embeds, so only its reachability is checked here.
                    mMyTask = new httpStatusCode().execute(rdo.item.bannerImage);
                    break;
                case 9:
                    // Image-text ads read their picture from imagURL, not bannerImage.
                    if (rdo.item.imagURL.toLowerCase().contains(".gif")) {    // Gif only download url
                        adGifImageUrl = rdo.item.imagURL;
                        mMyTask = new httpStatusCode().execute(adGifImageUrl);

                    } else {    // Image
                        mMyTask = new DownloadTask().execute(rdo.item.imagURL);
                    }
                    break;
                case 11:
                    Context context = this.getContext();
                    // The still image at v_imageUrl is downloaded first; the video itself is
                    // started later in setVideo2Ad.
                    mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    setVideo2Image();
                    break;
                case 12:
                    if (mAdViewListener != null) {
                        mAdViewListener.OnAdViewLoadSuccess();
                    }
                    break;
                default:
                    /* Handler pause */
                    refreshAdHandler.removeCallbacks(refreshAdRunnable);
                    if (mAdViewListener != null)
                        mAdViewListener.OnAdViewLoadFail();
                    break;
                }
            }
        } else {
            String sendErrorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "1");
            setFeebackTrack(5, sendErrorURL);
            /* Handler pause */
            refreshAdHandler.removeCallbacks(refreshAdRunnable);
            /* onError */
            if (mAdViewListener != null) {
                mAdViewListener.OnAdViewLoadFail();
            }
        }
    }

    /**
     * Fills bitmapList with the type-11 still image. DownloadTask's onPostExecute then reports
     * success or failure, just as it does for plain images.
     */
    private void setVideo2Image() {
        mMyTask = new DownloadTask().execute(rdo.item.v_imageUrl);
    }

    /**
     * Adds the view built by show() at its pixel size. Types 1 and 3 get the plain layout with a
     * corner icon. Type 7 also gets a transparent click layer, because the WebView client drops
     * every type-7 navigation. Types 9, 11 and 12 go to their layout helpers. Impression tracking
     * and viewability start only if the impression URL is non-empty and p is non-null.
     */
    private void setBannerAd(View adBanner) {
        // 1:Image
        // 7:html Code2
        // 3:html Code 3rd party type
        // 11:Instream
        // 12:Instream&Banner
        //  9: ImageText
        if (adBanner != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            // Pixel sizes are the dp size times density; a 320x100 ad at density 2.0 becomes
            // 640x200 pixels.
            float mDensity = metrics.density;
            Log.d("density", String.valueOf(mDensity));
            if (rdo.item.bannerType != 1 && rdo.item.bannerType != 3) {

                if (rdo.item.bannerType == 7) {

                    // This LayoutParams object is reused below for the click layer; the zero
                    // margins set on it do not move the banner.
                    LayoutParams rllp = new LayoutParams((int) (ad_W * mDensity), (int) (ad_H * mDensity));
                    this.addView(adBanner, rllp);

                    // Added after the WebView, so it draws on top and receives taps; it opens
                    // bannerUrl only when bannerUrlType is "2".
                    View clickV = new View(this.getContext());
                    clickV.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View arg0) {
                            if (rdo.item.bannerUrlType != null) {
                                if (rdo.item.bannerUrlType.equals("2"))
                                    onClickAd(rdo.item.bannerUrl);
                            }
                        }
                    });

                    int click_Top = 0;
                    int click_Left = 0;
                    int click_Right = 0;
                    int click_Bottom = 0;
                    rllp.setMargins(click_Left, click_Top, click_Right, click_Bottom);
                    this.addView(clickV, rllp);

                    View vFactoryIcon = getFactoryIcon(rdo.item, adBanner); // logo
                    if (vFactoryIcon != null) {
                        // The icon is a square 6% of the pixel width: a 320 dp ad at density 2.0
                        // gives (int)38.4 = 38 pixels.
                        LayoutParams rllpIcon = new LayoutParams((int) (ad_W * mDensity * 0.06), (int) (ad_W * mDensity * 0.06));
                        // Both rules anchor to the banner's id, which every builder sets to 1,
                        // placing the icon at the banner's bottom-right corner.
                        rllpIcon.addRule(ALIGN_RIGHT, adBanner.getId());
                        rllpIcon.addRule(ALIGN_BOTTOM, adBanner.getId());
                        this.addView(vFactoryIcon, rllpIcon);
                    }

                } else if (rdo.item.bannerType == 9) {

                    // Title: three lines ellipsized at the end, 15sp, faux bold through its
                    // TextPaint. The body below it uses 12sp with the same three-line limit.
                    TextView title = new TextView(getContext());
                    title.setText(rdo.item.tilte);
                    title.setLines(3);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    title.setTextSize(15);
                    title.setTextColor(Color.parseColor("#000000"));

                    TextPaint tp = title.getPaint();
                    tp.setFakeBoldText(true); // set BOLD style

                    TextView body = new TextView(getContext());
                    body.setText(rdo.item.body);
                    body.setTextSize(12);
                    body.setLines(3);
                    body.setEllipsize(TextUtils.TruncateAt.END);
                    body.setTextColor(Color.parseColor("#000000"));

                    TextView advertiser = new TextView(getContext());
                    // The advertiser name is shown after a fixed label.
                    advertiser.setText("贊助" + rdo.item.advertiser);
                    advertiser.setTextSize(11);

                    Button btn = new Button(getContext());
                    btn.setText(rdo.item.buttonText);
                    btn.setTextSize(12);

                    // The button follows the same bannerUrlType "2" rule as the other click
                    // targets. In the 300x100 and 320x100 layouts it is never added.
                    btn.setOnClickListener(new OnClickListener() {
                        public void onClick(View arg0) {
                            if (rdo.item.bannerUrlType != null) {
                                if (rdo.item.bannerUrlType.equals("2")) {
                                    onClickAd(rdo.item.bannerUrl);
                                }
                            }
                        }
                    });
                    // The helper receives pixel sizes, while it keeps choosing its layout from the
                    // dp fields ad_W and ad_H.
                    setImageTextAd((int) (ad_W * mDensity), (int) (ad_H * mDensity), adBanner, title, body, advertiser, btn);
                } else if (rdo.item.bannerType == 11) {
                    // Type 11: a new VideoView plays the video, and adBanner, built from the
                    // downloaded still image, goes beneath it.
                    VideoView videoViewTwo = new VideoView(this.getContext());
                    setVideo2Ad((int) (ad_W * mDensity), (int) (ad_H * mDensity), adBanner, videoViewTwo);

                } else if (rdo.item.bannerType == 12) { // Video Banner

                    // Type 12: the VideoView made in show() only passes the null check above;
                    // setVideoBanner lays out this new one instead.
                    VideoView videoBanner = new VideoView(this.getContext());
                    setVideoBanner((int) (ad_W * mDensity), (int) (ad_H * mDensity), videoBanner);
                }

            } else {

                // Types 1 and 3: the banner fills the full pixel size and the icon sits at its
                // bottom-right.
                LayoutParams rllp = new LayoutParams((int) (ad_W * mDensity), (int) (ad_H * mDensity));
                this.addView(adBanner, rllp);
                View vFactoryIcon = getFactoryIcon(rdo.item, adBanner); // logo
                if (vFactoryIcon != null) {
                    LayoutParams rllpIcon = new LayoutParams((int) (ad_W * mDensity * 0.06), (int) (ad_W * mDensity * 0.06));
                    rllpIcon.addRule(ALIGN_RIGHT, adBanner.getId());
                    rllpIcon.addRule(ALIGN_BOTTOM, adBanner.getId());
                    this.addView(vFactoryIcon, rllpIcon);
                }
            }
            this.setBackgroundColor(Color.parseColor("#ffffffff"));

            this.invalidate();

            /* basic feeback track */
            if (!rdo.item.impTarck.equals("") && rdo.item.p != null) {
                setFeebackTrack(1, rdo.item.impTarck);
                setFeebackTrack(2, "");
                velvozoDMP_URL(1);
                resetViewChecks();
                setActiveViewLog();

                setThirdPartyTrackUrl();

                postblueKai(rdo.item.bluekaiValue);

            }
        }

    }

    /**
     * Called by the host after OnAdViewLoadSuccess; it builds the creative view for the current
     * bannerType. A NullPointerException, for example when no ad has loaded and rdo is null, is
     * caught and reported as error type 7 with lineNum=1.
     */
    public void show() {
        try {
            View vBanner = null;
            // 1:Image
            // 7:html Code2
            // 3:html Code 3rd party type
            // 11:Instream
            // 12:Instream&Banner
            //  9: ImageText
            if (rdo.item.bannerType == 1) {
                if (rdo.item.bannerImage.toLowerCase().contains(".gif"))  // Gif
                {
                    vBanner = buildTypeGifView(adGifImageUrl);
                } else  // Image
                {
                    // Element 0 exists because DownloadTask stores the list only when its first
                    // bitmap is non-null.
                    vBanner = buildTypeImageView(bitmapList.get(0));
                }
            } else if (rdo.item.bannerType == 3 || rdo.item.bannerType == 7) {
                vBanner = buildTypeWebView(rdo.item);
            } else if (rdo.item.bannerType == 9) { // ImageText

                if (rdo.item.imagURL.toLowerCase().contains(".gif"))  // Gif
                {
                    vBanner = buildTypeGifView(adGifImageUrl);
                } else  // Image
                {
                    vBanner = buildTypeImageView(bitmapList.get(0));
                }

            } else if (rdo.item.bannerType == 11) {
                vBanner = buildTypeImageView(bitmapList.get(0));
            } else if (rdo.item.bannerType == 12) {
                // A placeholder for the null check; setBannerAd builds the real video view.
                vBanner = new VideoView(this.getContext());

            }

            // For an unknown type vBanner stays null and setBannerAd adds nothing.
            setBannerAd(vBanner);

        } catch (NullPointerException e) {
            String exception = "NullPointerException";
            int line_Number = 1;
            String sendErrorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "7");
            sendErrorURL += "&lineNum=" + line_Number;
            sendErrorURL += "&exception=" + exception;
            setFeebackTrack(5, sendErrorURL);
        }
    }

    /**
     * Returns the view at once, while GifDataDownloader fetches the bytes in the background; the
     * animation starts only when they arrive, so the view can be blank at first. Colons in p
     * become commas before setP, so "a:b" is passed as "a,b".
     */
    private View buildTypeGifView(String gifImageUrl) {
        GifImageView gifImageView = new GifImageView(getContext());

        GifDataDownloader mGifDataDownloader = new GifDataDownloader() {

            @Override
            protected void onPostExecute(byte[] bytes) {
                gifImageView.setBytes(bytes);
                gifImageView.startAnimation();
            }
        };
        mGifDataDownloader.execute(gifImageUrl);

        // Id 1 is what the ALIGN_RIGHT and ALIGN_BOTTOM icon rules in setBannerAd look up.
        gifImageView.setId(1);
        gifImageView.setP(rdo.item.p.replace(":", ","));
        gifImageView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                if (rdo.item.bannerUrlType != null) {
                    if (rdo.item.bannerUrlType.equals("2"))
                        onClickAd(rdo.item.bannerUrl);
                }
            }
        });
        // FIT_XY stretches the frames to the banner's exact pixel box without keeping the aspect
        // ratio.
        gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return gifImageView;
    }

    /**
     * Shows an already-downloaded bitmap stretched to the banner box. It has id 1 for the icon
     * rules and the same bannerUrlType "2" click rule.
     */
    private View buildTypeImageView(Bitmap bitmap) {
        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(bitmap);

        iv.setId(1);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                if (rdo.item.bannerUrlType != null) {
                    if (rdo.item.bannerUrlType.equals("2"))
                        onClickAd(rdo.item.bannerUrl);
                }
            }
        });
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        return iv;
    }

    /**
     * Builds a WebView with JavaScript and DOM storage on and a wide viewport.
     * shouldOverrideUrlLoading returns true for every URL, so the page never navigates itself. For
     * type 3, a clickMarco of "0" opens the URL the creative tried to load; any other value opens
     * the fixed bannerUrl. Type 7 navigations are dropped, and taps reach the overlay in
     * setBannerAd instead.
     */
    @SuppressLint({ "SetJavaScriptEnabled" }) private View buildTypeWebView(final WebServiceDO.ItemDO Item) {
        WebView wv = new WebView(getContext());
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setDisplayZoomControls(false);
        if (DEVELOPER_MODE) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);

        wv.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (Item.bannerType == 3) {
                    if (rdo.item.clickMarco.equals("0")) {
                        onClickAd(url);
                    } else {
                        onClickAd(Item.bannerUrl);
                    }
                }
                return true;
            }
        });
        // Type 3 (and any type other than 7) treats bannerImage as raw HTML markup to load
        // directly.
        if (Item.bannerType != 7) {
            String htmlText = Item.bannerImage;
            // With a null base URL, relative links in the markup have no origin to resolve
            // against.
            wv.loadDataWithBaseURL(null, htmlText, "text/html; charset=utf-8", "UTF-8", null);

        } else {
            String startTag = "<html>";
            // Zero body padding and margin let the iframe start at the WebView's top-left edge.
            String head = "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /> "
                    + " <style> body{ padding: 0; margin: 0; } </style></head><body>";
            // The iframe is sized in dp-based CSS pixels from ad_W and ad_H and points at
            // bannerImage as its source.
            String htmlText = MessageFormat
                    .format("<iframe width=\"{0}\" height=\"{1}\" src=\"{2}\" frameborder=\"0\"></iframe>", ad_W, ad_H, Item.bannerImage);
            String closedTag = "</body></html>";
            String changeFontHtml = startTag + head + htmlText + closedTag;
            wv.loadDataWithBaseURL(null, changeFontHtml, "text/html; charset=utf-8", "UTF-8", null);
        }
        wv.setId(1);
        // Logs the content height right after loading is queued.
        Log.e("H", "" + wv.getContentHeight());
        return wv;
    }

    /**
     * Places children by top and left margins in this RelativeLayout, choosing a layout from the
     * dp size. 300x250 stacks image, title, body, advertiser and button; 300x100 and 320x100 put
     * the image on the left with title and advertiser beside it. Any other size gets only the
     * background, the click layer and the icon.
     */
    private void setImageTextAd(final int adW, final int adH, View adImage, View adTitle, View adBody, View advertiser, View adButton) {
        int bannerWidth = adW;
        final int bannerHeight = adH;

        int image_W = 0;
        int image_H = 0;

        LayoutParams rllp = new LayoutParams(bannerWidth, bannerHeight);
        RelativeLayout rlBk = new RelativeLayout(getContext());
        rlBk.setBackgroundColor(Color.parseColor("#ffffff"));
        addView(rlBk, rllp);
        // At density 2.0 this is 600x500 pixels: the image is 540x303 at top 15 and left 30, and h
        // = 318 leaves 182 pixels for the text. The title is 36 high, the body sits at top 354 and
        // is 100 high, the advertiser sits at top 464, and the button at top 440 and left 327.
        if (ad_W == 300 && ad_H == 250) { // 300X250

            image_W = (int) (bannerWidth * 0.9);
            // A 16:9 image 90% of the width wide: 600 × 0.9 × 9 / 16 = 303.75, truncated to 303.
            image_H = (int) (bannerWidth * 0.9 * 9d / 16d);
            LayoutParams rllCoverImage = new LayoutParams(image_W, image_H);
            int coverimage_Top = (int) (bannerHeight * 0.03);
            int coverimage_Left = (bannerWidth - image_W) / 2;
            int coverimage_Right = (bannerWidth - image_W) / 2;
            int coverimage_Bottom = 0;
            rllCoverImage.setMargins(coverimage_Left, coverimage_Top, coverimage_Right, coverimage_Bottom);
            addView(adImage, rllCoverImage);

            // h is the bottom edge of the image; the text heights below are fractions of the
            // bannerHeight − h pixels that remain.
            int h = coverimage_Top + (int) (bannerWidth * 0.9 * 9d / 16d);
            LayoutParams rllTitle = new LayoutParams(image_W, (int) ((bannerHeight - h) * 0.2));
            int title_Top = coverimage_Top + image_H;
            int title_Left = coverimage_Left;
            int title_Right = coverimage_Right;
            int title_Bottom = 0;

            rllTitle.setMargins(title_Left, title_Top, title_Right, title_Bottom);
            addView(adTitle, rllTitle);

            LayoutParams rllBody = new LayoutParams(image_W, (int) ((bannerHeight - h) * 0.55));
            int body_Top = title_Top + (int) ((bannerHeight - h) * 0.2);
            int body_Left = coverimage_Left;
            int body_Right = coverimage_Right;
            int body_Bottom = 0;
            rllBody.setMargins(body_Left, body_Top, body_Right, body_Bottom);
            addView(adBody, rllBody);

            LayoutParams rllAdvertiser = new LayoutParams((int) (bannerWidth * 0.9 * 0.25), (int) ((bannerHeight - h) * 0.15));
            // The advertiser line sits one icon height (6% of the width) above the bottom, level
            // with the corner icon.
            int advertiser_Top = bannerHeight - (int) (bannerWidth * 0.06);
            int advertiser_Left = coverimage_Left;
            int advertiser_Right = 0;
            int advertiser_Bottom = 0;
            rllAdvertiser.setMargins(advertiser_Left, advertiser_Top, advertiser_Right, advertiser_Bottom);
            addView(advertiser, rllAdvertiser);

            LayoutParams rllButton = new LayoutParams((int) (bannerWidth * 0.9 * 0.35), (int) ((bannerHeight - h) * 0.37));
            // The button sits a further 4% of the width above the advertiser line: 500 − 36 − 24 =
            // 440 at 600 pixels wide.
            int buton_Top = bannerHeight - (int) (bannerWidth * 0.06) - (int) (bannerWidth * 0.04);
            int buton_Left = coverimage_Left + (int) (bannerWidth * 0.9 * 0.55);
            int buton_Right = 0;
            int buton_Bottom = 0;
            rllButton.setMargins(buton_Left, buton_Top, buton_Right, buton_Bottom);
            addView(adButton, rllButton);
        } else if (ad_W == 300 && ad_H == 100) {
            // 300X100
            LayoutParams rllCoverImage = new LayoutParams((int) (bannerHeight * 0.8 * 16d / 9d), (int) (bannerHeight * 0.8));
            int coverimage_Top = (bannerHeight - (int) (bannerHeight * 0.8)) / 2;
            int coverimage_Left = (int) (bannerWidth * 0.03);
            int coverimage_Right = 0;
            int coverimage_Bottom = 0;
            rllCoverImage.setMargins(coverimage_Left, coverimage_Top, coverimage_Right, coverimage_Bottom);
            addView(adImage, rllCoverImage);

            image_W = (int) (bannerHeight * 0.8 * 16d / 9d);
            image_H = (int) (bannerHeight * 0.8);

            LayoutParams rllTitle = new LayoutParams(bannerWidth - image_W - coverimage_Left, (int) (bannerHeight * 0.5));
            int title_Top = coverimage_Top;
            int title_Left = coverimage_Left + image_W;
            int title_Right = 0;
            int title_Bottom = 0;
            rllTitle.setMargins(title_Left, title_Top, title_Right, title_Bottom);
            addView(adTitle, rllTitle);

            LayoutParams rllAdvertiser = new LayoutParams((int) (image_W * 0.4), (int) (bannerHeight * 0.15));
            int advertiser_Top = image_H;
            int advertiser_Left = coverimage_Left + image_W + (int) (image_W * 0.05);
            int advertiser_Right = 0;
            int advertiser_Bottom = 0;
            rllAdvertiser.setMargins(advertiser_Left, advertiser_Top, advertiser_Right, advertiser_Bottom);
            addView(advertiser, rllAdvertiser);

        } else if (ad_W == 320 && ad_H == 100) { //320X100

            // At density 2.0 (640x200), image_H = 170 and image_W = (int)302.2 = 302, centred
            // vertically with 15 pixels above and below. The title is 319 wide at left 321; the
            // advertiser is 181 wide at left 336 and top 155.
            image_W = (int) (bannerHeight * 0.85 * 16d / 9d);
            image_H = (int) (bannerHeight * 0.85);

            LayoutParams rllCoverImage = new LayoutParams(image_W, image_H);
            int coverimage_Top = (bannerHeight - image_H) / 2;
            int coverimage_Left = (int) (bannerWidth * 0.03);
            int coverimage_Right = 0;
            int coverimage_Bottom = (bannerHeight - image_H) / 2;
            rllCoverImage.setMargins(coverimage_Left, coverimage_Top, coverimage_Right, coverimage_Bottom);
            addView(adImage, rllCoverImage);

            LayoutParams rllTitle = new LayoutParams(bannerWidth - image_W - coverimage_Left, (int) (bannerHeight * 0.5));
            int title_Top = coverimage_Top;
            int title_Left = coverimage_Left + image_W;
            int title_Right = 0;
            int title_Bottom = 0;
            rllTitle.setMargins(title_Left, title_Top, title_Right, title_Bottom);
            addView(adTitle, rllTitle);

            LayoutParams rllAdvertiser = new LayoutParams((int) (image_W * 0.6), (int) (bannerHeight * 0.15));
            int advertiser_Top = image_H - coverimage_Bottom;
            int advertiser_Left = coverimage_Left + image_W + (int) (image_W * 0.05);
            int advertiser_Right = 0;
            int advertiser_Bottom = 0;
            rllAdvertiser.setMargins(advertiser_Left, advertiser_Top, advertiser_Right, advertiser_Bottom);
            addView(advertiser, rllAdvertiser);
        }

        // Covers the whole banner and is added after the content, so it draws above the image,
        // text and button and takes their taps.
        LayoutParams rllAdclick = new LayoutParams(bannerWidth, bannerHeight);
        View clickV = new View(this.getContext());

        clickV.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                if (rdo.item.bannerUrlType != null) {
                    if (rdo.item.bannerUrlType.equals("2"))
                        onClickAd(rdo.item.bannerUrl);
                }
            }
        });

        int click_Top = 0;
        int click_Left = 0;
        int click_Right = 0;
        int click_Bottom = 0;
        rllAdclick.setMargins(click_Left, click_Top, click_Right, click_Bottom);
        addView(clickV, rllAdclick);

        // icon
        LayoutParams rllCoverImage1 = new LayoutParams((int) (bannerWidth * 0.06), (int) (bannerWidth * 0.06));
        View vFactoryIcon = getFactoryIcon(rdo.item, rlBk);
        int icon_Top = bannerHeight - (int) (bannerWidth * 0.06);
        int icon_Left = bannerWidth - (int) (bannerWidth * 0.06);
        int icon_Right = 0;
        int icon_Bottom = 0;
        rllCoverImage1.setMargins(icon_Left, icon_Top, icon_Right, icon_Bottom);
        addView(vFactoryIcon, rllCoverImage1);

    }

    /**
     * Type 11 layout: the video fills the top 68% and starts playing at once, and the downloaded
     * image fills the remaining 32% underneath. At 600x500 pixels the video is 340 high and the
     * image 160 high at top 340. Both have click handlers following the bannerUrlType "2" rule.
     */
    private void setVideo2Ad(int adW, int adH, View bannerView, VideoView videoView) {

        int bannerWidth = adW;
        int bannerHeight = adH;

        LayoutParams rllp = new LayoutParams(bannerWidth, bannerHeight);
        RelativeLayout rlBk = new RelativeLayout(getContext());
        rlBk.setBackgroundColor(Color.parseColor("#ffffff"));
        addView(rlBk, rllp); // Background

        int video_W = bannerWidth;
        int video_H = (int) (bannerHeight * 0.68);
        LayoutParams rllpVideo = new LayoutParams(bannerWidth, (int) (bannerHeight * 0.68));
        int video_Top = 0;
        int video_Left = 0;
        int video_Right = 0;
        int video_Bottom = 0;
        rllpVideo.setMargins(video_Left, video_Top, video_Right, video_Bottom);
        addView(videoView, rllpVideo);

        Uri video = Uri.parse(rdo.item.v_videoUrl);
        videoView.setVideoURI(video);
        videoView.start();
        // A new AdVideoView is made on each call and given this VideoView and the current rdo.
        adVideoView = new AdVideoView(getContext());
        adVideoView.setPlayVideoURL(videoView, rdo);

        LayoutParams rllAdclick = new LayoutParams(video_W, video_H);
        View clickV = new View(this.getContext());

        clickV.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                if (rdo.item.bannerUrlType != null) {
                    if (rdo.item.bannerUrlType.equals("2"))
                        onClickAd(rdo.item.bannerUrl);
                }
            }
        });

        int click_Top = 0;
        int click_Left = 0;
        int click_Right = 0;
        int click_Bottom = 0;
        rllAdclick.setMargins(click_Left, click_Top, click_Right, click_Bottom);
        addView(clickV, rllAdclick);

        // The mute button is fixed at 100x100 pixels, so it does not scale with density.
        FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(100, 100); // width and height in pixels
        fllp.gravity = Gravity.LEFT;

        adVideoView.setMutButton().setLayoutParams(fllp);
        addView(adVideoView.setMutButton(), fllp);

        // The image gets exactly the height the video leaves, so the two never overlap.
        int bannerImage_H = bannerHeight - video_H;
        LayoutParams rllpBannerView = new LayoutParams(bannerWidth, bannerImage_H);
        int banner_Top = video_H;
        int banner_Left = 0;
        int banner_Right = 0;
        int banner_Bottom = 0;
        rllpBannerView.setMargins(banner_Left, banner_Top, banner_Right, banner_Bottom);
        addView(bannerView, rllpBannerView);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                if (rdo.item.bannerUrlType != null) {
                    if (rdo.item.bannerUrlType.equals("2"))
                        onClickAd(rdo.item.bannerUrl);
                }
            }
        });

        LayoutParams rllicon = new LayoutParams((int) (bannerWidth * 0.06), (int) (bannerWidth * 0.06));
        View vFactoryIcon = getFactoryIcon(rdo.item, rlBk);
        int icon_Top = bannerHeight - (int) (bannerWidth * 0.06);
        int icon_Left = bannerWidth - (int) (bannerWidth * 0.06);
        int icon_Right = 0;
        int icon_Bottom = 0;
        rllicon.setMargins(icon_Left, icon_Top, icon_Right, icon_Bottom);
        addView(vFactoryIcon, rllicon);

    }

    /**
     * Type 12 layout: a black background with the video at 68% of the height, centred vertically.
     * At 500 pixels high the video is 340 high at top 80. It shares the click layer, mute button
     * and corner icon with setVideo2Ad, but has no image.
     */
    private void setVideoBanner(int adW, int adH, VideoView videoView) {

        int bannerWidth = adW;
        int bannerHeight = adH;

        LayoutParams rllp = new LayoutParams(bannerWidth, bannerHeight);
        RelativeLayout rlBk = new RelativeLayout(getContext());
        rlBk.setBackgroundColor(Color.parseColor("#000000"));
        addView(rlBk, rllp); // Background

        int video_W = bannerWidth;
        int video_H = (int) (bannerHeight * 0.68);
        LayoutParams rllpVideo = new LayoutParams(bannerWidth, video_H);
        int video_Top = (bannerHeight - video_H) / 2;
        int video_Left = 0;
        int video_Right = 0;
        int video_Bottom = 0;
        rllpVideo.setMargins(video_Left, video_Top, video_Right, video_Bottom);
        addView(videoView, rllpVideo);

        Uri video = Uri.parse(rdo.item.v_videoUrl);
        videoView.setVideoURI(video);
        videoView.start();
        adVideoView = new AdVideoView(getContext());
        adVideoView.setPlayVideoURL(videoView, rdo);

        LayoutParams rllAdclick = new LayoutParams(video_W, video_H);
        View clickV = new View(this.getContext());

        clickV.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                if (rdo.item.bannerUrlType != null) {
                    if (rdo.item.bannerUrlType.equals("2"))
                        onClickAd(rdo.item.bannerUrl);
                }
            }
        });

        int click_Top = 0;
        int click_Left = 0;
        int click_Right = 0;
        int click_Bottom = 0;
        rllAdclick.setMargins(click_Left, click_Top, click_Right, click_Bottom);
        addView(clickV, rllAdclick);

        FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(100, 100); // width and height in pixels
        fllp.gravity = Gravity.LEFT;

        adVideoView.setMutButton().setLayoutParams(fllp);
        addView(adVideoView.setMutButton(), fllp);

        LayoutParams rllicon = new LayoutParams((int) (bannerWidth * 0.06), (int) (bannerWidth * 0.06));
        View vFactoryIcon = getFactoryIcon(rdo.item, rlBk);
        int icon_Top = bannerHeight - (int) (bannerWidth * 0.06);
        int icon_Left = bannerWidth - (int) (bannerWidth * 0.06);
        int icon_Right = 0;
        int icon_Bottom = 0;
        rllicon.setMargins(icon_Left, icon_Top, icon_Right, icon_Bottom);
        addView(vFactoryIcon, rllicon);

    }

    /**
     * Shows an image only when iconDisplay is "1": the built-in AdImage.mfLogo bitmap when icon is
     * empty, otherwise the downloaded icon. The click listener is attached in every case, so an
     * empty but tappable view is returned when iconDisplay is anything else. The v argument is not
     * read.
     */
    private View getFactoryIcon(final WebServiceDO.ItemDO Item, View v) {
        ImageView ivFactoryIcon = new ImageView(getContext());

        if (Item.iconDisplay.equals("1")) {

            if (Item.icon.equals("")) {
                loadBitmapFromSrc(ivFactoryIcon, AdImage.mfLogo());

            } else {
                downloadAndDisplayImage(Item.icon, ivFactoryIcon);
            }

        }
        ivFactoryIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                try {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.adcompany.example"));

                    // NEW_TASK lets the browser start even when this view's context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    // Failure report: a header with the advertising ID, p, SDK version, device
                    // model and OS release, followed by the full stack trace, sent through
                    // AdManage.sendException under the exception's type name.
                    AdManage adManage = new AdManage();
                    String errorType = "ActivityNotFoundException";
                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }
                    if (Andid.length() < 1) {
                        Andid = "0";
                    }
                    String sdkVer = "3.1.0";
                    String deviceModel = DeviceInfo.getDeviceName();
                    if (deviceModel == null || deviceModel.length() < 0) {
                        deviceModel = "No Data";
                    }
                    String osVer = android.os.Build.VERSION.RELEASE;
                    if (osVer == null || osVer.length() < 0) {
                        osVer = "No Data";
                    }
                    // The dashed line separates the header fields from the stack trace in the
                    // report text.
                    String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid,
                            rdo.item.p, sdkVer, deviceModel, osVer);

                    CharArrayWriter cw = new CharArrayWriter();
                    PrintWriter w = new PrintWriter(cw);
                    e.printStackTrace(w);
                    w.close();
                    String exceptionText = String.format("%s\n%s", combination, cw.toString());

                    adManage.sendException(String.valueOf(Zone), Andid, exceptionText, errorType);
                } catch (Exception ex) {
                    AdManage adManage = new AdManage();
                    String errorType = "Exception";
                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }
                    if (Andid.length() < 1) {
                        Andid = "0";
                    }
                    String sdkVer = "3.1.0";
                    String deviceModel = DeviceInfo.getDeviceName();
                    if (deviceModel == null || deviceModel.length() < 0) {
                        deviceModel = "No Data";
                    }
                    String osVer = android.os.Build.VERSION.RELEASE;
                    if (osVer == null || osVer.length() < 0) {
                        osVer = "No Data";
                    }
                    String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid,
                            rdo.item.p, sdkVer, deviceModel, osVer);

                    CharArrayWriter cw = new CharArrayWriter();
                    PrintWriter w = new PrintWriter(cw);
                    ex.printStackTrace(w);
                    w.close();
                    String exceptionText = String.format("%s\n%s", combination, cw.toString());

                    adManage.sendException(String.valueOf(Zone), Andid, exceptionText, errorType);
                }
            }
        });
        return ivFactoryIcon;
    }

    /**
     * Records only the width size from the incoming spec, after the superclass has measured.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ParentWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

    /**
     * Sets an in-memory bitmap, such as the built-in logo, onto the given view.
     */
    private void loadBitmapFromSrc(ImageView iv, Bitmap imageCode) {

        iv.setImageBitmap(imageCode);

    }

    /**
     * Decodes a raw resource by id into a bitmap and shows it on the given view.
     */
    private void loadActionBitmapFromSrc(ImageView iv, int imageResourse) {

        Resources myResourse = getResources();
        InputStream is = myResourse.openRawResource(imageResourse);
        Bitmap bmp = BitmapFactory.decodeStream(is);
        iv.setImageBitmap(bmp);

    }

    /**
     * Downloads the image in the background and sets it on the UI thread. A null result, from an
     * empty URL or a failed load, leaves the view as it was.
     */
    private void downloadAndDisplayImage(String url, final ImageView imageView) {
        new AsyncTask<String, Void, Bitmap>() {
            @Override protected void onPreExecute() {
            }

            @Override protected Bitmap doInBackground(String... params) {
                if (url.length() == 0 || url.length() < 1) {
                    return null;
                }
                return loadImage(url);
            }

            @Override protected void onPostExecute(Bitmap bitmap) {

                if (bitmap == null)
                    return;
                imageView.setImageBitmap(bitmap);
            }
        }.execute();
    }

    /**
     * Returns null for an empty URL or on any exception, and disconnects in finally on every path.
     * Unlike DownloadTask it does not check the response code before decoding.
     */
    private static Bitmap loadImage(String url) {
        HttpURLConnection connection = null;
        try {
            if (url.length() == 0 || url.length() < 1) {
                return null;
            }

            URL imgurl = new URL(url);
            connection = (HttpURLConnection) imgurl.openConnection();

            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Downloads each URL in order into a list. It stops at the first empty URL or exception and
     * returns what it has so far, and skips non-200 responses without adding anything. The
     * errorURL set on a failure is sent by onPostExecute when no usable first bitmap exists.
     */
    private class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {
        String errorURL;

        @Override protected void onPreExecute() {

        }

        @Override protected List<Bitmap> doInBackground(String... urls) {
            int count = urls.length;

            HttpURLConnection connection = null;
            List<Bitmap> bitmaps = new ArrayList<Bitmap>();
            for (int i = 0; i < count; i++) {
                try {
                    // An empty URL ends the task with error type 2, with the colons in p turned
                    // into commas.
                    if (urls[i] == null || urls[i].length() < 1) {

                        errorURL = MessageFormat.format(("https://t.adnetwork.example/e?p={0}&errorType={1}"),
                                rdo.item.p.replace(":", ","), "2");
                        return bitmaps;
                    }

                    URL currentURL = new URL(urls[i]);
                    connection = (HttpURLConnection) currentURL.openConnection();

                    connection.setDoInput(true);
                    connection.connect();
                    // Only HTTP 200 produces a bitmap; other codes leave the list unchanged for
                    // this URL.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream input = connection.getInputStream();
                        // decodeStream can return null for data it cannot decode; that null is
                        // added, and onPostExecute counts a null first element as a failure.
                        Bitmap bitmap = BitmapFactory.decodeStream(input);
                        bitmaps.add(bitmap);
                    }
                } catch (IOException e) {

                    // An IOException records error type 2 for onPostExecute and sends the detailed
                    // report at once from the background thread.
                    errorURL = MessageFormat.format(("https://t.adnetwork.example/e?p={0}&errorType={1}"),
                            rdo.item.p.replace(":", ","), "2");
                    AdManage admanage = new AdManage();
                    String errorType = "IOException";
                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }
                    if (Andid.length() < 1) {
                        Andid = "0";
                    }
                    String sdkVer = "3.1.0";
                    String deviceModel = DeviceInfo.getDeviceName();
                    if (deviceModel == null || deviceModel.length() < 0) {
                        deviceModel = "No Data";
                    }
                    String osVer = android.os.Build.VERSION.RELEASE;
                    if (osVer == null || osVer.length() < 0) {
                        osVer = "No Data";
                    }
                    String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid,
                            rdo.item.p, sdkVer, deviceModel, osVer);

                    CharArrayWriter cw = new CharArrayWriter();
                    PrintWriter w = new PrintWriter(cw);
                    e.printStackTrace(w);
                    w.close();
                    String exceptionText = String.format("%s\n%s", combination, cw.toString());

                    admanage.sendException(String.valueOf(Zone), Andid, exceptionText, errorType);

                    return bitmaps;
                } catch (Exception e) {

                    errorURL = MessageFormat.format(("https://t.adnetwork.example/e?p={0}&errorType={1}"),
                            rdo.item.p.replace(":", ","), "2");
                    AdManage admanage = new AdManage();
                    String errorType = "Exception";
                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }
                    if (Andid.length() < 1) {
                        Andid = "0";
                    }
                    String sdkVer = "3.1.0";
                    String deviceModel = DeviceInfo.getDeviceName();
                    if (deviceModel == null || deviceModel.length() < 0) {
                        deviceModel = "No Data";
                    }
                    String osVer = android.os.Build.VERSION.RELEASE;
                    if (osVer == null || osVer.length() < 0) {
                        osVer = "No Data";
                    }
                    String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid,
                            rdo.item.p, sdkVer, deviceModel, osVer);

                    CharArrayWriter cw = new CharArrayWriter();
                    PrintWriter w = new PrintWriter(cw);
                    e.printStackTrace(w);
                    w.close();
                    String exceptionText = String.format("%s\n%s", combination, cw.toString());

                    admanage.sendException(String.valueOf(Zone), Andid, exceptionText, errorType);
                    return bitmaps;
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
            return bitmaps;
        }

        /**
         * Success needs a non-null list whose first element is non-null; only then is bitmapList
         * replaced and the listener told. Otherwise errorURL is reported, refresh is stopped and
         * failure is signalled.
         */
        @Override protected void onPostExecute(List<Bitmap> result) {
            try {
                if (result != null && result.size() >= 1 && result.get(0) != null && !"".equals(result.get(0))) {
                    bitmapList = result;
                    if (null != mAdViewListener) {
                        mAdViewListener.OnAdViewLoadSuccess();
                    }

                } else {
                    setFeebackTrack(5, errorURL);
                    /* Handler pause */
                    refreshAdHandler.removeCallbacks(refreshAdRunnable);
                    if (mAdViewListener != null) {
                        mAdViewListener.OnAdViewLoadFail();
                    }

                }
            } catch (NullPointerException e) {
                AdManage adManage = new AdManage();
                String exception = "NullPointerException";
                int line_Number = 3;

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                String exceptionText = String.format(cw.toString());

                adManage.sendException(String.valueOf(Zone), Andid, exceptionText, exception);

                String sendErrorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "7");
                sendErrorURL += "&lineNum=" + line_Number;
                sendErrorURL += "&exception=" + exception;
                setFeebackTrack(5, sendErrorURL);
            }
        }
    }

    /**
     * Opens the URL as a browsable VIEW intent. Clearing component and selector keeps the target
     * to normal intent matching, and NEW_TASK covers non-Activity contexts. Click tracking,
     * third-party click trackers and OnAdViewClickToAd run only after startActivity returns; if no
     * app can open the URL, only the error report is sent.
     */
    private void onClickAd(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            setFeebackTrack(3, "");
            velvozoDMP_URL(2);
            setThirdPatryClickTrackUrl();

            if (mAdViewListener != null)
                mAdViewListener.OnAdViewClickToAd();
        } catch (ActivityNotFoundException e) {
            AdManage adManage = new AdManage();
            String errorType = "ActivityNotFoundException";
            if (String.valueOf(Zone).length() < 1) {
                Zone = 0;
            }
            if (Andid.length() < 1) {
                Andid = "0";
            }
            String sdkVer = "3.1.0";
            String deviceModel = DeviceInfo.getDeviceName();
            if (deviceModel == null || deviceModel.length() < 0) {
                deviceModel = "No Data";
            }
            String osVer = android.os.Build.VERSION.RELEASE;
            if (osVer == null || osVer.length() < 0) {
                osVer = "No Data";
            }
            String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p,
                    sdkVer, deviceModel, osVer);

            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter(cw);
            e.printStackTrace(w);
            w.close();
            String exceptionText = String.format("%s\n%s", combination, cw.toString());

            adManage.sendException(String.valueOf(Zone), Andid, exceptionText, errorType);
        } catch (Exception ex) {
            AdManage adManage = new AdManage();
            String errorType = "Exception";
            if (String.valueOf(Zone).length() < 1) {
                Zone = 0;
            }
            if (Andid.length() < 1) {
                Andid = "0";
            }
            String sdkVer = "3.1.0";
            String deviceModel = DeviceInfo.getDeviceName();
            if (deviceModel == null || deviceModel.length() < 0) {
                deviceModel = "No Data";
            }
            String osVer = android.os.Build.VERSION.RELEASE;
            if (osVer == null || osVer.length() < 0) {
                osVer = "No Data";
            }
            String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p,
                    sdkVer, deviceModel, osVer);

            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter(cw);
            ex.printStackTrace(w);
            w.close();
            String exceptionText = String.format("%s\n%s", combination, cw.toString());

            adManage.sendException(String.valueOf(Zone), Andid, exceptionText, errorType);
        }
    }

    /**
     * Sends one tracking request through AdManage.feebackURL tagged with the advertising ID and
     * zone. An empty URL is skipped without a request.
     */
    private void onTrackurl(String url) {

        AdManage.feebackURL feeback = new AdManage.feebackURL();
        feeback.setAdid(Andid);
        feeback.setZoneId(String.valueOf(Zone));
        if (url.length() != 0 && url.length() >= 1) {
            feeback.execute(url);
        }
    }

    /**
     * Picks the URL to send by type: 1 adds "&d=2" to the impression URL; 2 and 3 build partner
     * view and click pings; 4 is the viewability ping with raw p; 5 adds zone, ID and device
     * fields to an error URL; other types send url unchanged. A NullPointerException is reported
     * as error type 7 with lineNum=2.
     */
    private void setFeebackTrack(int type, String url) {
        String sendTrack = url;
        DeviceInfo deviceInfo = new DeviceInfo();
        String strOSVersion = android.os.Build.VERSION.RELEASE;
        String strBrand = android.os.Build.BRAND;

        try {

            switch (type) {
            // The partner click and view pings share one pattern: p with commas, the advertising
            // ID, a fixed gl of "0,0", brand, OS release, network type and the strTcn field.
            case 3:
                sendTrack = MessageFormat.format("https://dmp.dmppartner.example/dmpreceiver/clickreceiver?DMP_SR=adcompany&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                        rdo.item.p.replace(":", ","), Andid, "0,0", strBrand, strOSVersion,
                        deviceInfo.getNetWork(getContext()), deviceInfo.getConnectionPara(getContext()).strTcn);
                break;
            case 1:

                // For example an impression URL "…/imp?i=5" is sent as "…/imp?i=5&d=2".
                sendTrack = String.valueOf(url) + "&d=2";
                break;

            case 2:
                sendTrack = MessageFormat.format("https://dmp.dmppartner.example/dmpreceiver/viewreceiver?DMP_SR=adcompany&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                        rdo.item.p.replace(":", ","), Andid, "0,0", strBrand, strOSVersion, deviceInfo.getNetWork(getContext()),
                        deviceInfo.getConnectionPara(getContext()).strTcn);
                break;

            case 4:
                sendTrack = MessageFormat.format("https://ad.adnetwork.example/adserver/av?p={0}&type=1", rdo.item.p);
                break;
            case 5: // auto send Error to HTTP
                // For url E, zone 12 and ID "abc", this gives "E&z=12&anid=abc&" followed by the
                // appID field, then "&sdk=3.1.0&" and the osVer field.
                sendTrack = url + "&z=" + Zone + "&anid=" + Andid + '&' + deviceInfo.getConnectionPara(getContext()).appID;
                sendTrack = sendTrack + "&sdk=" + "3.1.0" + "&" + deviceInfo.getConnectionPara(getContext()).osVer;
                break;

            }

            onTrackurl(sendTrack);

        } catch (NullPointerException e) {
            String exception = "NullPointerException";
            int line_Number = 2;
            String sendErrorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "7");
            sendErrorURL += "&lineNum=" + line_Number;
            sendErrorURL += "&exception=" + exception;
            // The recursive type 5 call reads no ad data from rdo, so a missing ad does not throw
            // again inside it.
            setFeebackTrack(5, sendErrorURL);

        }
        if (outputDebugInfo)
            Log.d(TAG, "FeebackTrack_Type(" + type + ")");
    }

    /**
     * Keeps a single listener, and each call replaces the previous one. Every callback site checks
     * for null, so passing null turns the callbacks off.
     */
    public void setOnAdViewLoaded(AdViewListener Linstener) {
        mAdViewListener = Linstener;
    }

    @Override protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);

    }

    /**
     * Checks only that a URL answers. It returns 0 for an empty URL, -1 when an exception ends the
     * request, and otherwise the HTTP status code. onPostExecute treats 200 alone as success.
     */
    private class httpStatusCode extends AsyncTask<String, Integer, Integer> {

        @Override protected void onPreExecute() {
        }

        @Override protected Integer doInBackground(String... urls) {
            HttpURLConnection connection = null;
            int statusCode = -1;
            try {
                if (urls[0] == null || urls[0].length() < 1) {
                    return 0;
                }

                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                statusCode = connection.getResponseCode();
            } catch (IOException e) {
                AdManage admanage = new AdManage();
                String errorType = "IOException";
                if (String.valueOf(Zone).length() < 1) {
                    Zone = 0;
                }
                if (Andid.length() < 1) {
                    Andid = "0";
                }
                String sdkVer = "3.1.0";
                String deviceModel = DeviceInfo.getDeviceName();
                if (deviceModel == null || deviceModel.length() < 0) {
                    deviceModel = "No Data";
                }
                String osVer = android.os.Build.VERSION.RELEASE;
                if (osVer == null || osVer.length() < 0) {
                    osVer = "No Data";
                }
                String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid,
                        rdo.item.p, sdkVer, deviceModel, osVer);

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                String exceptionText = String.format("%s\n%s", combination, cw.toString());

                admanage.sendException(String.valueOf(Zone), Andid, exceptionText, errorType);
            } catch (Exception ex) {
                AdManage admanage = new AdManage();
                String errorType = "Exception";
                if (String.valueOf(Zone).length() < 1) {
                    Zone = 0;
                }
                if (Andid.length() < 1) {
                    Andid = "0";
                }
                String sdkVer = "3.1.0";
                String deviceModel = DeviceInfo.getDeviceName();
                if (deviceModel == null || deviceModel.length() < 0) {
                    deviceModel = "No Data";
                }
                String osVer = android.os.Build.VERSION.RELEASE;
                if (osVer == null || osVer.length() < 0) {
                    osVer = "No Data";
                }
                String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid,
                        rdo.item.p, sdkVer, deviceModel, osVer);

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                ex.printStackTrace(w);
                w.close();
                String exceptionText = String.format("%s\n%s", combination, cw.toString());

                admanage.sendException(String.valueOf(Zone), Andid, exceptionText, errorType);

            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return statusCode;
        }

        @Override protected void onPostExecute(Integer result) {
            // The Integer is unboxed for the comparison; doInBackground always returns a non-null
            // value.
            if (result == HttpURLConnection.HTTP_OK) {
                if (mAdViewListener != null)
                    mAdViewListener.OnAdViewLoadSuccess();
            } else {
                /* Handler pause */
                refreshAdHandler.removeCallbacks(refreshAdRunnable);
                if (mAdViewListener != null)
                    mAdViewListener.OnAdViewLoadFail();
            }

        }
    }

    /**
     * Restarts the viewability state for a newly shown ad; it must run before setActiveViewLog
     * adds the new listeners.
     */
    private void resetViewChecks() {
        firstAdLocal = true;
        checkview1 = false;
        checkview2 = false;
        checkview3 = false;
    }

    /**
     * Adds two listeners that send one viewability ping (type 4) per shown ad. The layout listener
     * schedules it 1000 ms out when the view is in the screen band on first layout. The scroll
     * listener handles a view that first showed up hidden: it waits until scrolling brings it into
     * the band, then sends only if it is still there a second later.
     */
    private void setActiveViewLog() {

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override public void onGlobalLayout() {
                if (firstAdLocal) {
                    // With both flags false, no measurement has been taken yet, so the visibility
                    // check runs now.
                    if ((!checkview1) && (!checkview2)) {
                        onWindowsChanged(true);
                    }

                }

                if (firstAdLocal) {
                    // The view is in the band and was never seen hidden first, so the ping is
                    // scheduled and this listener removes itself.
                    if ((!checkview1) && (checkview2)) {
                        activeViewRunnable = new Runnable() {
                            public void run() {
                                if (outputDebugInfo)
                                    Log.d("ActiveViewLog", "W-ActiveView sent");
                                setFeebackTrack(4, "");
                            }
                        };
                        activeViewHandler.postDelayed(activeViewRunnable, 1000);
                        firstAdLocal = false;
                        // Inside the callback, this refers to the layout listener, so only this
                        // listener is removed.
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }

            }
        });

        getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override public void onScrollChanged() {

                // Inside a ListView, the first scroll only marks checkview1 and clears checkview2
                // so later scrolls take the next branch.
                if ((getParent() instanceof ListView) && (!checkview1)) {

                    checkview1 = true;
                    checkview2 = false;

                } else if ((firstAdLocal) && (checkview1) && (!checkview2)) {
                    onWindowsChanged(true);

                    if (firstAdLocal) {
                        if ((checkview1) && (checkview2)) {
                            // After 1000 ms it re-checks. If the view has left the band,
                            // onWindowsChanged clears checkview2, no ping is sent, and a later
                            // scroll can schedule another try.
                            activeViewRunnable = new Runnable() { //S Log
                                public void run() {
                                    onWindowsChanged(true);
                                    if (checkview2) {
                                        checkview3 = true;
                                        if (firstAdLocal) {
                                            if ((checkview1) && (checkview2) && (checkview3)) {
                                                if (outputDebugInfo)
                                                    Log.d("ActiveViewLog", "S-ActiveView sent");
                                                setFeebackTrack(4, "");
                                                firstAdLocal = false;
                                            }
                                        }
                                    }

                                }
                            };
                            activeViewHandler.postDelayed(activeViewRunnable, 1000);
                        }

                    }
                }

                // Once the ping has been sent, the scroll listener removes itself; until then it
                // stays attached.
                if (!firstAdLocal) {

                    getViewTreeObserver().removeOnScrollChangedListener(this);
                }

            }
        });

    }

    /**
     * Sets checkview2 when the view's on-screen rectangle overlaps a band of the display. The band
     * starts half the view's height plus 50 pixels below the top and ends half the view's height
     * above the bottom. On a 1920-pixel display with a 200-pixel view, that is y 150 to 1820. A
     * hidden view, or one outside the band, sets checkview1 and clears checkview2.
     */
    private void onWindowsChanged(boolean Chad) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        Rect screenRect = new Rect(0, (getHeight() / 2) + 50, metrics.widthPixels, metrics.heightPixels - (getHeight() / 2));
        Rect viewRect = new Rect();
        getGlobalVisibleRect(viewRect);
        if ((getVisibility() == View.VISIBLE) && isShown()) {
            // Rect.intersects needs strict overlap, so a view whose visible part ends exactly at
            // y=150 in that example does not count.
            if (Rect.intersects(screenRect, viewRect)) {
                checkview2 = true;

            } else {

                checkview1 = true;
                checkview2 = false;

            }
        } else {
            checkview1 = true;
            checkview2 = false;
        }
    }

    /**
     * The runnable calls requestAd and then posts itself again, so reloads repeat every
     * RefreshAdTime milliseconds. The request finishes later, so by the time a failure path calls
     * removeCallbacks the next run is already queued, and removing it ends the loop. Reloads reuse
     * Andid and do not look up the ID again.
     */
    private void refreshAD() {
        refreshAdRunnable = new Runnable() {
            @Override public void run() {

                AdView.this.requestAd();
                AdView.this.refreshAdHandler.postDelayed(AdView.this.refreshAdRunnable, RefreshAdTime);
            }
        };
        refreshAdHandler.postDelayed(refreshAdRunnable, RefreshAdTime);
    }

    /**
     * Builds this SDK's own tracking query: DMP type, p with commas, advertising ID, location, OS,
     * appID, SDK version, brand, release, network and strTcn. Type 1 sends it as an impression and
     * any other type as a click.
     */
    private void velvozoDMP_URL(int type) {
        DeviceInfo di = new DeviceInfo();
        String dmpType = "&DMP_TYPE=APP";
        String pInfo = "&p=" + rdo.item.p.replace(":", ",");
        String adid = "&adid=" + Andid;
        String gl = "&gl=";
        String lat = di.getConnectionPara(getContext()).lat;
        String lng = di.getConnectionPara(getContext()).lng;
        if (lat == null || lng == null) {
            gl += "0,0";
        } else {
            // Location is used only when both values have at least five characters. substring(4)
            // drops the first four characters of each, so lat "wxyz12.5" and lng "wxyz99.1" give
            // gl=12.5,99.1; otherwise gl is "0,0".
            if (di.getConnectionPara(getContext()).lat.length() >= 5 && di.getConnectionPara(getContext()).lng.length() >= 5) {
                gl = gl + di.getConnectionPara(getContext()).lat.substring(4) + "," + di.getConnectionPara(getContext()).lng
                        .substring(4);
            } else {
                gl += "0,0";
            }
        }
        String os = "&os=Android";
        String appid = "&" + di.getConnectionPara(getContext()).appID;
        String sdk = "&sdk=3.1.0";
        String brand = "&brand=" + android.os.Build.BRAND;
        String release = "&release=" + android.os.Build.VERSION.RELEASE;
        String nt = "&nt=" + di.getNetWork(getContext());
        String tcn = "&" + di.getConnectionPara(getContext()).strTcn;
        String combination = String.format("%s%s%s%s%s%s%s%s%s%s%s", dmpType, pInfo, adid, gl, os, appid, sdk, brand, release, nt, tcn);

        if (type == 1) {
            String impUrl = "https://cft.adnetwork.example/dmp/sdk?track_type=imp" + combination;
            onTrackurl(impUrl);

        } else {
            String clickUrl = "https://cft.adnetwork.example/dmp/sdk?track_type=click" + combination;
            onTrackurl(clickUrl);

        }
    }

    /**
     * Builds the suffix added to matching third-party impression URLs: OS group, device group TAB
     * or PHN from AdManage.isTabletDevice, and a device ID. The ID is Andid with uoo=0, or the
     * system ANDROID_ID with uoo=1 when Andid is null. Platform, app and OS versions and a request
     * time r in whole seconds since the epoch follow.
     */
    private String nielsenParameter() {
        String c7 = "&c7=osgrp,ANDROID";
        String c8;
        Boolean isTablet = AdManage.isTabletDevice(getContext());
        if (isTablet) {
            c8 = "&c8=devgrp,TAB";
        } else {
            c8 = "&c8=devgrp,PHN";
        }
        String c9;
        String uoo;
        String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (Andid == null) {
            c9 = "&c9=devid," + android_id;
            uoo = "&uoo=1";
        } else {
            c9 = "&c9=devid," + Andid;
            uoo = "&uoo=0";
        }
        String c10 = "&c10=plt,MBL";
        String c12 = "&c12=apv,3.1.0";
        String c14 = "&c14=osver," + android.os.Build.VERSION.RELEASE;
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();
        String r = "&r=" + ts;
        return String.format("%s%s%s%s%s%s%s%s", c7, c8, c9, c10, c12, c14, uoo, r);
    }

    /**
     * Lowercases the given value and, when it equals "appid", sends the package name in its place.
     * Otherwise the value goes to AdManage unchanged, together with the site id, the hosting
     * Activity (null when the context is not one) and a version string. An empty value is only
     * logged when debug output is on.
     */
    private void postblueKai(String bSiteValue) {
        String bSiteid = "YOUR_BLUEKAI_SITE_ID";
        AdManage adManage = new AdManage();
        DeviceInfo di = new DeviceInfo();
        Activity bactivity = getContext() instanceof Activity ? (Activity) getContext() : null;
        String bappid = getContext().getPackageName() != "" ? getContext().getPackageName() : "";

        String bsitvalue = bSiteValue.toLowerCase();
        String bappvertemp = di.getConnectionPara(getContext()).osVer;
        // The version passed on is osVer without its first six characters, or "0" when osVer is
        // empty.
        String bappver = bappvertemp.length() > 0 ? bappvertemp.substring(6, bappvertemp.length()) : "0";
        if (bsitvalue == "" || "".equals(bsitvalue) || bsitvalue == null) {
            if (outputDebugInfo)
                Log.e("AdCompany", "BlueKai value is empty");
        } else {
            if ("appid".equals(bsitvalue) && bappid != "" && !"".equals(bappid) && bappid != null) {
                bSiteValue = bappid;
                adManage.sendBluekai(bactivity, getContext(), bSiteid, bSiteValue, bappver, outputDebugInfo);
            } else {
                adManage.sendBluekai(bactivity, getContext(), bSiteid, bSiteValue, bappver, outputDebugInfo);
            }
        }
    }

    /**
     * Fetches third-party trackers only when thirdPartyTrack is "1" and its URL is non-empty. The
     * reply is parsed by an AdManage carrying ID, zone and p; impression trackers fire at once and
     * click trackers are stored. Request errors are ignored. A click that comes before this reply
     * fires no third-party click trackers.
     */
    private void setThirdPartyTrackUrl() {
        // The click trackers kept are the shown ad's alone.
        clickTrackUrlArray.clear();
        AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(getContext());
        final AdManage manage = new AdManage();
        manage.setAdid(Andid);
        manage.setZoneId(String.valueOf(Zone));
        manage.setP_Value(rdo.item.p);
        admanage.setOnAdManageLoaded(new AdManageListener() {
            @Override public void getJsonObj(String requestResult) {
                WebServiceDO.thirdPartyItem tpItem = manage.parserThirdParty(requestResult);
                if (tpItem != null) {
                    getThirdPartyImp(tpItem);
                    getThirdPartyClick(tpItem);
                }

            }

            @Override public void getOnRequestErrorURL(String url) {
            }
        });
        if (rdo.item.thirdPartyTrack.equals("1")) {
            String tUrl = rdo.item.thirdPartyTrackUrl;
            if (tUrl.length() == 0 || tUrl.length() < 1) {
                return;
            }
            admanage.execute(tUrl);
        }
    }

    /**
     * Sends each non-empty impression URL. A URL containing the measurement host gets the
     * nielsenParameter suffix only when the text before that host matches one of the two accepted
     * prefixes; with any other prefix sendTrack stays empty and nothing is sent.
     */
    private void getThirdPartyImp(WebServiceDO.thirdPartyItem parseResult) {

        if (parseResult != null && parseResult.getImp().size() >= 1 && parseResult.getImp() != null) {
            for (int i = 0; i < parseResult.getImp().size(); i++) {
                if (parseResult.getImp().get(i).length() != 0 && parseResult.getImp().get(i).length() >= 1) {
                    String url = parseResult.getImp().get(i);
                    String sendTrack = "";
                    int searchBeginIndex = url.indexOf(".imrworldwide.com");
                    if (searchBeginIndex != -1) {
                        if ((url.substring(0, searchBeginIndex).equals("https://secure-cert"))) {
                            sendTrack = url + nielsenParameter();
                        } else if ((url.substring(0, searchBeginIndex).equals("https://secure-gl"))) {
                            sendTrack = url + nielsenParameter();
                        }
                    } else {
                        sendTrack = url;
                    }
                    if (sendTrack.length() != 0 && sendTrack.length() >= 1) {
                        onTrackurl(sendTrack);
                    }

                }
            }
        }
    }

    /**
     * Adds each non-empty click URL to clickTrackUrlArray in order and keeps duplicates; the list
     * is cleared only when the next impression starts setThirdPartyTrackUrl.
     */
    private void getThirdPartyClick(WebServiceDO.thirdPartyItem parseResult) {

        if (parseResult != null && parseResult.getClick().size() >= 1 && parseResult.getClick() != null) {
            for (int i = 0; i < parseResult.getClick().size(); i++) {
                if (parseResult.getClick().get(i).length() != 0 && parseResult.getClick().get(i).length() >= 1) {
                    String url = parseResult.getClick().get(i);
                    clickTrackUrlArray.add(url);
                }
            }
        }
    }

    /**
     * Fires every stored click tracker on each click, so repeated clicks on the same ad send the
     * same trackers again.
     */
    private void setThirdPatryClickTrackUrl() {
        if (clickTrackUrlArray != null || clickTrackUrlArray.size() > 0) {

            for (int i = 0; i < clickTrackUrlArray.size(); i++) {

                if (clickTrackUrlArray.get(i).length() != 0 && clickTrackUrlArray.get(i).length() >= 1) {
                    onTrackurl(clickTrackUrlArray.get(i));
                }
            }
        }
    }
}
