/*
 * Loads, shows and tracks one ad inside a RelativeLayout. getAd stores zone and size, fetches the
 * advertising ID on a background task, then requestAd sends a query built from device data and
 * passes the parsed reply to setAd. By banner type, setAd downloads an image, checks that a GIF or
 * iframe URL answers, or keeps an AdMob unit ID, then reports success or failure to the listener.
 * The host then calls show, which builds the matching view from the shared fields and lays it out
 * in setBannerAd, which also fires the impression trackers. Clicks go through setAdClick, and an
 * optional handler repeats requestAd until a failure or releaseAd stops it.
 */
package com.velvozo.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdViewListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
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
 * Holds the state of one ad at a time: the parsed result, its bitmaps, its click trackers and the
 * refresh timer live in fields shared by the network callbacks and show, so each new request
 * overwrites what the next show call reads.
 */
@SuppressLint("NewApi")
public class AdView extends RelativeLayout {

    /**
     * The constructors only forward to RelativeLayout; nothing is requested until getAd is called.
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

    private final String LINE_PACKAGE_NAME = "jp.naver.line.android";
    private final String LINE_CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
    private final String GOOGLE_MAP_URL = "geo:0,0?q=";

    /**
     * Passed to WebView.setWebContentsDebuggingEnabled in buildTypeWebView; that call is static,
     * so the setting applies to every WebView in the process, not just the ad's.
     */
    public static final boolean DEVELOPER_MODE = false;
    /**
     * Log tag for the raw JSON that setAd prints when outputDebugInfo is true.
     */
    private static final String TAG = "AdNetworkAd";

    /**
     * When true, setAd logs the raw response text held in AdManage.webserviceConnect.jsonValue.
     */
    public boolean outputDebugInfo;

    private int Width = LayoutParams.WRAP_CONTENT;
    private int Height = LayoutParams.WRAP_CONTENT;

    /**
     * Milliseconds between automatic requests. 0 means refresh is off, and setRefreshTime then
     * returns before any runnable is made; the three-argument getAd sets 120000, which is two
     * minutes.
     */
    private int RefreshAdTime = 0;
    /**
     * Zone ID, sent as the z query parameter and with every error and tracking URL; set by getAd.
     */
    private int Zone;
    private int ParentWidth = 0;

    /**
     * May be null; every call site checks it, so without a listener all outcomes pass silently.
     */
    private AdViewListener mAdViewListener;
    /**
     * Advertising ID text. It is null until the first ID task finishes and "0" when the ID can't
     * be read; getConnParameter and nielsenParameter treat null as a separate case.
     */
    private String Andid;
    /**
     * Latest parsed server result. It is replaced only by a non-null parse, so a failed parse
     * leaves the previous result in place for show and for the trackers.
     */
    private WebServiceDO.ResultDO rdo;
    /**
     * Handle to the last download or status task that setAd started.
     */
    private AsyncTask mMyTask;
    /**
     * Bitmaps from the latest successful DownloadTask. show reads element 0 for static images and
     * the video cover, so show must follow OnAdViewLoadSuccess.
     */
    private List<Bitmap> bitmapList;

    /**
     * A Handler made with no Looper argument binds to the thread that builds the view, normally
     * the main thread, so the refresh runnable and its requestAd calls run there.
     */
    private Handler refreshAdHandler = new Handler();
    /**
     * Rebuilt on each refreshAD call. Each failure path removes it from the handler, which ends
     * the refresh cycle.
     */
    private Runnable refreshAdRunnable;

    /**
     * Third-party click tracker URLs for the ad on screen. getThirdPartyClick fills it, each click
     * sends them all, and it is cleared at each new impression.
     */
    private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();

    /**
     * AdMob ad unit ID for banner type 10; setAd stores it and show passes it to buildAdMobView.
     */
    private String admobID;
    /**
     * Ad size in dp from AdSize. It is multiplied by screen density for pixel layout params, used
     * raw for the iframe size, and compared against fixed sizes to choose the image-text layout.
     */
    private int ad_W, ad_H;
    /**
     * AdMob size constant used only when building the type 10 view.
     */
    private com.google.android.gms.ads.AdSize ad_AdMobsize;

    private boolean isUseMute = true;
    AudioManager mAudioManager;
    private ImageButton imageButton;

    /**
     * GIF creative URL for types 1 and 9. setAd stores it after the .gif test so that show can
     * pass the same URL to buildTypeGifView.
     */
    private String adGifImageUrl;

    int currentVolume;
    boolean running = false;

    private int startNum = 0, firstNum = 0, midNum = 0, thirdNum = 0, activeViewNum = 0;

    /**
    * AdVideo
    */
    private AdVideoView adVideoView;

    /**
     * private function
     */
    private void setRefreshTime(int refreshtime) {
        // Zero means refresh is off; getAd has already removed any earlier runnable, so no cycle
        // stays active.
        if (refreshtime == 0) {
            return;
        }
        this.RefreshAdTime = refreshtime;
        // refreshAD schedules only the repeats; the first request was already started by getAd.
        refreshAD();
    }

    /**
     * Clears the view, then reads the advertising ID off the main thread, because
     * AdvertisingIdClient blocks and must not run on the main thread. requestAd is called from
     * onPostExecute, so the ID is stored before the query is built.
     */
    private void getWebAd() {
        removeAllViews();
        final AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // Get Google Ad Information

                AdvertisingIdClient.Info idInfo = null;
                // Any of the three failures leaves idInfo null; the next block turns that into the
                // "0" default.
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
                try {
                    // idInfo is null when the lookup failed above; catching the
                    // NullPointerException keeps advertId at "0".
                    advertId = idInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // A null ID from getId is mapped to "0" as well, so after this task Andid is never
                // null.
                if (advertId == null) {
                    advertId = "0";
                }
                return advertId;
            }

            // Listener
            @Override
            protected void onPostExecute(String advertId) {

                // Runs on the main thread, so Andid is written before requestAd reads it, and
                // before any later refresh does.
                Andid = advertId;

                // Submit Ad and Zone ID
                requestAd();
            }
        };

        // An AsyncTask runs only once, so each getWebAd call builds and starts a fresh task.
        asyncTask.execute();

    }

    /**
     * Removes all children and the pending refresh. Tasks already running are not cancelled, so
     * they still finish and may call the listener.
     */
    public void releaseAd() {
        removeAllViews();
        refreshAdHandler.removeCallbacks(refreshAdRunnable);
    }

    /**
     * Call Once
     */
    public void getAd(int Id, AdSize adSize) {
        // These fields are read later by requestAd, setBannerAd, setImageTextAd and
        // buildAdMobView, so they must be stored before the request chain starts. This overload
        // leaves the refresh timer alone.
        this.Zone = Id;
        this.ad_W = adSize.getAdWidth();
        this.ad_H = adSize.getAdHeight();
        this.ad_AdMobsize = adSize.getAdMobAdSizeType();

        getWebAd();
    }

    /**
     * KeepCall(Every 2 minutes)
     */
    public void getAd(int Id, AdSize adSize, boolean refreshState) {

        // An earlier refresh cycle stops before a new one starts, or for good when refresh is off.
        refreshAdHandler.removeCallbacks(refreshAdRunnable);
        // set RefreshTime
        if (refreshState) {
            // 120000 ms is two minutes. getAd makes the first request at once, and the timer posts
            // the next one after this delay.
            RefreshAdTime = 120000;
        } else {
            RefreshAdTime = 0;
        }

        // Order matters. The request starts first, then setRefreshTime schedules the repeats using
        // the RefreshAdTime value set above; a zero value schedules nothing.
        getAd(Id, adSize);
        setRefreshTime(RefreshAdTime);
    }

    /**
     * Builds the device part of the ad query. The result starts with & so it can follow z=<zone>.
     * Only adid and sdkType are formatted here; every DeviceInfo value is inserted as is, so each
     * must already be a key=value pair.
     */
    private String getConnParameter(Context context) {

        // Android Advertising ID
        String adID;
        // Andid is still null if this runs before the ID task finishes; the server then gets
        // adid=0, the same value it gets when no ID could be read.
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
        String sdkType = "sdkType=1";
        String osVer = di.getConnectionPara(context).osVer;

        // Seventeen %s slots match the seventeen values in order. A new field needs both a slot
        // and an argument; with too few arguments String.format throws
        // MissingFormatArgumentException.
        return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adID, lat, lng, anID, net, appID, osID, deviceID, ipsID, versionNum, deviceBrand, screenWidth, screenHigh, dip, strTcn, sdkType, osVer);
    }

    /**
     * Sends the ad request and routes the reply: a reply of "error" or "error1", or a request
     * error, stops refresh and reports failure, and any other reply is parsed and handed to setAd.
     * It is called both by getWebAd and by the refresh runnable, so it clears the current views
     * first.
     */
    private void requestAd() {
        removeAllViews();
        AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(getContext());
        admanage.setOnAdManageLoaded(new AdManageListener() {

            @Override
            public void getJsonObj(String requestResult) {
                // These two exact strings are the failure markers. Any other body goes to
                // AdManage.parserAd, whose null result setAd handles as a failure.
                if (requestResult.equals("error") || requestResult.equals("error1")) {

                    refreshAdHandler.removeCallbacks(refreshAdRunnable);

                    if (mAdViewListener != null) {
                        mAdViewListener.OnAdViewLoadFail();
                    }
                } else {

                    setAd(AdManage.parserAd(requestResult));

                }
            }

            @Override
            public void getOnRequestErrorURL(String url) {
                // Type 5 appends zone, ID, app ID, SDK version and OS version to the given error
                // URL before sending it.
                setFeebackTrack(5, url);
                refreshAdHandler.removeCallbacks(refreshAdRunnable);
                if (mAdViewListener != null) {
                    mAdViewListener.OnAdViewLoadFail();
                }

            }

        });
        admanage.setZoneId(String.valueOf(Zone));
        // String.valueOf turns a null Andid into the text "null".
        admanage.setAdid(String.valueOf(Andid));
        String para = getConnParameter(getContext());

        // para starts with &, so the query reads app.json?z=<zone>&adid=...&... with the pairs in
        // getConnParameter's order.
        String requestUrl = "https://ad.adserve.example/adserver/app.json?z=" + String.valueOf(Zone) + para;

        if (requestUrl.length() != 0 && requestUrl.length() >= 1) {
            admanage.execute(requestUrl);
        } else {
            String errorURL = MessageFormat.format("https://t.adserve.example/e?p={0}&errorType={1}", "0", "1");
            setFeebackTrack(5, errorURL);
            refreshAdHandler.removeCallbacks(refreshAdRunnable);
            if (mAdViewListener != null) {
                mAdViewListener.OnAdViewLoadFail();
            }

        }

    }

    /**
     * Stores a parsed result and starts the work that must finish before show can draw its banner
     * type. Types 1 and 9 download the image, or only check that a GIF URL answers 200. Type 7
     * checks its iframe URL, type 11 downloads the video's cover image, and types 3 (HTML) and 10
     * (AdMob) report success at once. Success is signalled only through the listener, which the
     * host uses to decide when to call show.
     */
    private void setAd(WebServiceDO.ResultDO parseResult) {
        if (parseResult != null) {
            rdo = parseResult;
        } else {

            // With no parsed item there is no p value to report, so p=0 is sent.
            String errorURL = MessageFormat.format("https://t.adserve.example/e?p={0}&errorType={1}", "0", "1");
            setFeebackTrack(5, errorURL);
            refreshAdHandler.removeCallbacks(refreshAdRunnable);
            if (mAdViewListener != null) {
                mAdViewListener.OnAdViewLoadFail();
            }

            // rdo keeps its earlier value on this path.
            return;
        }

        if (outputDebugInfo) {
            Log.d(TAG, AdManage.webserviceConnect.jsonValue);
        }

        // A result of "0" is reported as a failure. Unlike the other failure paths, refresh is not
        // stopped here, so an active timer keeps requesting.
        if (rdo.result.equals("0")) {
            if (mAdViewListener != null) {
                mAdViewListener.OnAdViewLoadFail();
            }
            return;
        }

        switch (rdo.item.bannerType) {
            case 1:
                // The GIF choice depends on whether bannerImage contains .gif anywhere, ignoring
                // case; show repeats the same test, so both agree. For example, a URL ending in
                // .GIF goes to the status check and is later drawn by GifImageView.
                if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                    adGifImageUrl = rdo.item.bannerImage;
                    mMyTask = new httpStatusCode().execute(adGifImageUrl);
                } else {
                    mMyTask = new DownloadTask().execute(rdo.item.bannerImage);
                }
                break;
            case 3:
                if (mAdViewListener != null) {
                    mAdViewListener.OnAdViewLoadSuccess();
                }
                break;
            case 7:
                // For type 7, bannerImage holds a page URL. Only its HTTP status is checked here;
                // the page itself loads in an iframe when show runs.
                mMyTask = new httpStatusCode().execute(rdo.item.bannerImage);
                break;
            case 9:
                // Type 9 takes its picture from imagURL rather than bannerImage, with the same
                // .gif test.
                if (rdo.item.imagURL.toLowerCase().contains(".gif")) {
                    adGifImageUrl = rdo.item.imagURL;
                    mMyTask = new httpStatusCode().execute(adGifImageUrl);
                } else {
                    mMyTask = new DownloadTask().execute(rdo.item.imagURL);
                }
                break;
            case 10:
                if (rdo.item.bannerAdMobContent != null) {
                    admobID = rdo.item.bannerAdMobContent;

                    // An empty unit ID fails and stops refresh. A non-empty one is not checked
                    // here; AdMob loads it only when show builds the view.
                    if (admobID.length() < 1) {
                        refreshAdHandler.removeCallbacks(refreshAdRunnable);
                        if (mAdViewListener != null) {
                            mAdViewListener.OnAdViewLoadFail();
                        }
                    } else {
                        if (mAdViewListener != null) {
                            mAdViewListener.OnAdViewLoadSuccess();
                        }
                    }
                }
                break;
            case 11:

                // Type 11 first needs its cover image; the video itself starts in setVideo2Ad when
                // show runs.
                mAudioManager = (AudioManager) getContext().getSystemService(
                        Context.AUDIO_SERVICE);

                setVideo2Image();
                break;
            default:
                // Any banner type not listed fails and stops refresh.
                refreshAdHandler.removeCallbacks(refreshAdRunnable);
                if (mAdViewListener != null) {
                    mAdViewListener.OnAdViewLoadFail();
                }
                break;
        }
    }

    /**
     * Video2
     */

    private void setVideo2Image() {
        // The cover goes through DownloadTask, so its bitmap lands in bitmapList.get(0), where
        // show picks it up as the banner image below the video.
        mMyTask = new DownloadTask().execute(rdo.item.v_imageUrl);
    }

    /**
     * Banner
     */
    private void setBannerAd(final View adBanner) {
        // A null view, from a banner type that show does not build, adds nothing and fires no
        // trackers.
        if (adBanner != null) {

            // Screen density
            DisplayMetrics metrics = new DisplayMetrics();
            // Density turns dp into pixels. For example, a 320 x 50 ad on a 3.0-density screen
            // gets 960 x 150 px.
            WindowManager wm = (WindowManager) getContext().getSystemService(
                    Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            float mDensity = metrics.density;
            Log.d("density", String.valueOf(mDensity));

            // Types 1 and 3 place the banner at full size, with the brand icon aligned to its
            // bottom-right corner.
            if (rdo.item.bannerType == 1 || rdo.item.bannerType == 3) {

                RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams((int) (ad_W * mDensity), (int) (ad_H * mDensity));
                addView(adBanner, rllp);

                View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);
                if (vFactoryIcon != null) {
                    // The icon is a square, 6% of the ad width in pixels. For example, 320 dp at
                    // density 2.0 is 640 px, which gives (int) 38.4 = 38 px.
                    RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int) (ad_W * mDensity * 0.06), (int) (ad_W * mDensity * 0.06));
                    // The alignment rules use the banner's id. The image, GIF and web builders all
                    // set it to 1, so no other child of this view should use id 1.
                    rllpIcon.addRule(ALIGN_RIGHT, adBanner.getId());
                    rllpIcon.addRule(ALIGN_BOTTOM, adBanner.getId());
                    addView(vFactoryIcon, rllpIcon);
                }
            } else if (rdo.item.bannerType == 7) {

                // Type 7 lays a transparent View of the same size over the iframe WebView. Taps go
                // to this handler, and the WebViewClient ignores navigation for type 7.
                RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams((int) (ad_W * mDensity), (int) (ad_H * mDensity));
                addView(adBanner, rllp);

                View clickV = new View(getContext());
                clickV.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Only bannerUrlType "2" opens bannerUrl in another activity; setAdClick
                        // records the click either way.
                        if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.bannerUrl));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(intent);
                        }

                        setAdClick();
                    }
                });
                int click_Top = 0;
                int click_Left = 0;
                int click_Right = 0;
                int click_Bottom = 0;
                rllp.setMargins(click_Left, click_Top, click_Right, click_Bottom);
                addView(clickV, rllp);

                View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);
                if (vFactoryIcon != null) {
                    RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int) (ad_W * mDensity * 0.06), (int) (ad_W * mDensity * 0.06));
                    rllpIcon.addRule(ALIGN_RIGHT, adBanner.getId());
                    rllpIcon.addRule(ALIGN_BOTTOM, adBanner.getId());
                    addView(vFactoryIcon, rllpIcon);
                }
            } else if (rdo.item.bannerType == 9) {

                // Type 9 builds a native layout. Title, body, sponsor line and button are made
                // here, and setImageTextAd positions them around the image for the ad size.
                TextView title = new TextView(getContext());
                title.setText(rdo.item.tilte);
                // Three lines with an ellipsis at the end keep long titles at a fixed height.
                title.setLines(3);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setTextSize(15);
                title.setTextColor(Color.parseColor("#000000"));
                TextPaint tp = title.getPaint();
                tp.setFakeBoldText(true);


                TextView body = new TextView(getContext());
                body.setText(rdo.item.body);
                body.setTextSize(12);
                body.setLines(3);
                body.setEllipsize(TextUtils.TruncateAt.END);
                body.setTextColor(Color.parseColor("#000000"));

                TextView advertiser = new TextView(getContext());
                advertiser.setText("贊助" + rdo.item.advertiser);
                advertiser.setTextSize(11);

                Button btn = new Button(getContext());
                btn.setText(rdo.item.buttonText);
                btn.setTextSize(12);

                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.bannerUrl));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(intent);
                        }
                        setAdClick();
                    }
                });

                // Sizes go in as pixels, while setImageTextAd still compares the dp fields ad_W
                // and ad_H to pick its layout.
                setImageTextAd((int) (ad_W * mDensity), (int) (ad_H * mDensity), adBanner, title, body, advertiser, btn);

            } else if (rdo.item.bannerType == 10) {
                // Type 10 stops this view's own refresh timer once the AdMob view is placed.
                refreshAdHandler.removeCallbacks(refreshAdRunnable);
                RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams((int) (ad_W * mDensity), (int) (ad_H * mDensity));
                addView(adBanner, rllp);
            } else if (rdo.item.bannerType == 11) {

                // Type 11 passes the downloaded cover as adBanner and a new VideoView to
                // setVideo2Ad.
                VideoView videoViewTwo = new VideoView(getContext());
                setVideo2Ad((int) (ad_W * mDensity), (int) (ad_H * mDensity), adBanner, videoViewTwo);

            }

            // #ffffffff is opaque white in ARGB, painted behind the placed ad.
            setBackgroundColor(Color.parseColor("#ffffffff"));
            invalidate();

            /**
             * Check URL(imp_track)
             */
            if (!rdo.item.impTarck.equals("")) {
                // Impression tracking runs only when impTarck is non-empty. It then sends the
                // impression URL and the DMP view beacon, sends the DMP impression, schedules the
                // viewability ping one second later and fetches the third-party trackers.
                setFeebackTrack(1, rdo.item.impTarck);
                // Type 2 ignores the URL argument and builds its own URL from rdo and device data.
                setFeebackTrack(2, "");
                velvozoDMP_URL(1);

                // Active View
                setActiveViewLog();

                // 3rd party
                setThirdPartyTrackUrl();
            }
        }
    }

    /**
     * Must run after OnAdViewLoadSuccess, since it reads what setAd and the download tasks stored;
     * for image types bitmapList must already hold a bitmap. It builds the view for
     * rdo.item.bannerType and hands it to setBannerAd, and a type not listed leaves vBanner null.
     */
    public void show() {

        View vBanner = null;
        if (rdo.item.bannerType == 1) {
            if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                vBanner = buildTypeGifView(adGifImageUrl);
            } else {
                vBanner = buildTypeImageView(bitmapList.get(0));
            }
        } else if (rdo.item.bannerType == 3 || rdo.item.bannerType == 7) {
            // Types 3 and 7 both render in a WebView, type 3 as inline HTML and type 7 as an
            // iframe.
            vBanner = buildTypeWebView(rdo.item);
        } else if (rdo.item.bannerType == 9) {
            if (rdo.item.imagURL.toLowerCase().contains(".gif")) {
                vBanner = buildTypeGifView(adGifImageUrl);
            } else {
                vBanner = buildTypeImageView(bitmapList.get(0));
            }
        } else if (rdo.item.bannerType == 10) {
            // buildAdMobView clears this view's children before building.
            vBanner = buildAdMobView(admobID);
        } else if (rdo.item.bannerType == 11) {

            vBanner = buildTypeImageView(bitmapList.get(0));
        }

        setBannerAd(vBanner);
    }

    /**
     * Returns the GifImageView at once and fills it later. GifDataDownloader fetches the bytes in
     * the background, and its onPostExecute sets them and starts the animation, so the view stays
     * blank until then.
     */
    private View buildTypeGifView(final String gifImageUrl) {

        final GifImageView gifImageView = new GifImageView(getContext());

        // Each decoded frame is shown unchanged.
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

        new GifDataDownloader() {
            @Override
            protected void onPostExecute(byte[] bytes) {
                gifImageView.setBytes(bytes);
                gifImageView.startAnimation();
            }
        }.execute(gifImageUrl);

        // Id 1 is what setBannerAd aligns the brand icon to.
        gifImageView.setId(1);
        gifImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.bannerUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }

                setAdClick();
            }

        });

        // FIT_XY stretches the frames to the slot without keeping their aspect ratio.
        gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return gifImageView;
    }

    /**
     * Wraps the downloaded bitmap in an ImageView with id 1 that records clicks, stretched to fill
     * the ad slot.
     */
    private View buildTypeImageView(Bitmap bitmap) {
        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(bitmap);
        iv.setId(1);
        iv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.bannerUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }

                setAdClick();
            }

        });
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        return iv;
    }

    /**
     * Renders HTML creatives. Type 3 loads bannerImage as markup, and type 7 wraps the bannerImage
     * URL in an iframe of ad_W by ad_H CSS pixels. JavaScript and DOM storage are turned on for
     * the creative. Every navigation is caught: for type 3 it opens an external activity and
     * counts a click, and for other types it is dropped.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private View buildTypeWebView(final WebServiceDO.ItemDO Item) {
        WebView wv = new WebView(getContext());

        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setDisplayZoomControls(false);
        WebView.setWebContentsDebuggingEnabled(DEVELOPER_MODE);
        // A wide viewport with overview mode scales the page to fit the view's width.
        wv.getSettings().setUseWideViewPort(true);

        wv.getSettings().setLoadWithOverviewMode(true);

        wv.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (Item.bannerType == 3) {

                    // A clickMarco of "0" opens the URL the page tried to load; any other value
                    // opens the ad's bannerUrl instead. Both paths count a click.
                    if (rdo.item.clickMarco.equals("0")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                        setAdClick();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.bannerUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                        setAdClick();
                    }

                }

                // Returning true keeps the WebView from loading the URL itself, so the creative
                // stays on screen.
                return true;
            }

        });

        if (Item.bannerType != 7) {
            String htmlText = Item.bannerImage;
            // The markup is loaded as UTF-8 text with no base URL.
            wv.loadDataWithBaseURL(null, htmlText, "text/html; charset=utf-8", "UTF-8", null);
        } else {
            String startTag = "<html>";

            String head = "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />  <style> body{ padding: 0; margin: 0; } </style></head><body>";

            // MessageFormat formats numbers with locale grouping, so 320 comes out as "320" but a
            // width of 1000 would come out grouped, as "1,000" in English. {2} inserts the URL as
            // is.
            String htmlText = MessageFormat.format("<iframe width=\"{0}\" height=\"{1}\" src=\"{2}\" frameborder=\"0\"></iframe>", ad_W, ad_H, Item.bannerImage);
            String closedTag = "</body></html>";

            String changeFontHtml = startTag + head + htmlText + closedTag;
            wv.loadDataWithBaseURL(null, changeFontHtml, "text/html; charset=utf-8", "UTF-8", null);
        }

        wv.setId(1);

        return wv;
    }

    /**
     * ImageTextAd
     */
    private void setImageTextAd(int adW, int adH, View adImage, View adTitle,
                                View adBody, View advertiser, View adButton) {

        // Lays out the native ad with absolute margins, children of this view, using one of three
        // fixed designs chosen by dp size: 300x250, 300x100 or 320x100. Other sizes get only the
        // backing, the click layer and the icon. rlBk is only a white backing of full size; no
        // content goes inside it.
        int bannerWidth = adW;
        int bannerHeight = adH;
        int image_W = 0, image_H = 0;

        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                bannerWidth, bannerHeight);
        RelativeLayout rlBk = new RelativeLayout(getContext());
        rlBk.setBackgroundColor(Color.parseColor("#ffffff"));
        addView(rlBk, rllp);

        if (ad_W == 300 && ad_H == 250) {

            // For 300x250 at density 2.0, the banner is 600x500 px. The image is 90% of the width,
            // 540 px, and 16:9, (int) 303.75 = 303 px tall. Its top margin is (int)(500 * 0.03) =
            // 15, with (600 - 540) / 2 = 30 px on each side.
            image_W = (int) (bannerWidth * 0.9);
            image_H = (int) ((bannerWidth * 0.9) * 9.0 / 16.0);
            RelativeLayout.LayoutParams rllCoverImage = new RelativeLayout.LayoutParams(
                    image_W, image_H);

            int coverimage_Top = (int) (bannerHeight * 0.03);
            int coverimage_Left = (bannerWidth - image_W) / 2;
            int coverimage_Right = (bannerWidth - image_W) / 2;
            int coverimage_Bottom = 0;

            rllCoverImage.setMargins(coverimage_Left, coverimage_Top,
                    coverimage_Right, coverimage_Bottom);
            addView(adImage, rllCoverImage);

            // h is the image's bottom edge: 15 + 303 = 318 in the example. That leaves 182 px,
            // which title (20%), body (55%), sponsor (15%) and button (37%) heights are taken
            // from.
            int h = coverimage_Top + (int) ((bannerWidth * 0.9) * 9 / 16);

            RelativeLayout.LayoutParams rllTitle = new RelativeLayout.LayoutParams(
                    image_W, (int) ((bannerHeight - h) * 0.2));

            int title_Top = coverimage_Top + image_H;
            int title_Left = coverimage_Left;
            int title_Right = coverimage_Right;
            int title_Bottom = 0;

            rllTitle.setMargins(title_Left, title_Top, title_Right,
                    title_Bottom);
            addView(adTitle, rllTitle);

            RelativeLayout.LayoutParams rllBody = new RelativeLayout.LayoutParams(
                    image_W, (int) ((bannerHeight - h) * 0.55));

            // The body follows the title: 318 + (int)(182 * 0.2) = 318 + 36 = 354 in the example.
            int body_Top = title_Top + (int) ((bannerHeight - h) * 0.2);
            int body_Left = coverimage_Left;
            int body_Right = coverimage_Right;
            int body_Bottom = 0;

            rllBody.setMargins(body_Left, body_Top, body_Right, body_Bottom);
            addView(adBody, rllBody);

            RelativeLayout.LayoutParams rllAdvertiser = new RelativeLayout.LayoutParams(
                    (int) (bannerWidth * 0.9 * 0.25),
                    (int) ((bannerHeight - h) * 0.15));

            // The sponsor line is pinned from the bottom: 500 - (int)(600 * 0.06) = 464 in the
            // example.
            int advertiser_Top = bannerHeight
                    - (int) ((bannerWidth * 0.06));
            int advertiser_Left = coverimage_Left;
            int advertiser_Right = 0;
            int advertiser_Bottom = 0;

            rllAdvertiser.setMargins(advertiser_Left, advertiser_Top,
                    advertiser_Right, advertiser_Bottom);
            addView(advertiser, rllAdvertiser);

            RelativeLayout.LayoutParams rllButton = new RelativeLayout.LayoutParams(
                    (int) (bannerWidth * 0.9 * 0.35),
                    (int) ((bannerHeight - h) * 0.37));

            // The button sits 4% of the width above the sponsor line, 464 - 24 = 440, and starts
            // 55% across the image: 30 + 297 = 327.
            int buton_Top = bannerHeight - (int) ((bannerWidth * 0.06))
                    - (int) ((bannerWidth * 0.04));
            int buton_Left = coverimage_Left
                    + (int) (bannerWidth * 0.9 * 0.55);
            int buton_Right = 0;
            int buton_Bottom = 0;

            rllButton.setMargins(buton_Left, buton_Top, buton_Right,
                    buton_Bottom);
            addView(adButton, rllButton);

        } else if (ad_W == 300 && ad_H == 100) {

            // For 300x100 at density 2.0, the banner is 600x200. The image is 80% of the height,
            // 160 px, and 16:9, (int) 284.4 = 284 px wide. It is centred vertically with top (200
            // - 160) / 2 = 20 and has left margin 18.
            RelativeLayout.LayoutParams rllCoverImage = new RelativeLayout.LayoutParams(
                    (int) ((bannerHeight * 0.8) * 16 / 9),
                    (int) (bannerHeight * 0.8));

            int coverimage_Top = (bannerHeight - (int) (bannerHeight * 0.8)) / 2;
            int coverimage_Left = (int) (bannerWidth * 0.03);
            int coverimage_Right = 0;
            int coverimage_Bottom = 0;

            rllCoverImage.setMargins(coverimage_Left, coverimage_Top,
                    coverimage_Right, coverimage_Bottom);
            addView(adImage, rllCoverImage);

            image_W = (int) ((bannerHeight * 0.8) * 16 / 9);
            image_H = (int) (bannerHeight * 0.8);
            // The title fills the width to the right of the image, 600 - 284 - 18 = 298 px in the
            // example. This design places only the image, title and sponsor line.
            RelativeLayout.LayoutParams rllTitle = new RelativeLayout.LayoutParams(
                    bannerWidth - image_W - coverimage_Left,
                    (int) (bannerHeight * 0.5));

            int title_Top = coverimage_Top;
            int title_Left = coverimage_Left + image_W;
            int title_Right = 0;
            int title_Bottom = 0;

            rllTitle.setMargins(title_Left, title_Top, title_Right,
                    title_Bottom);
            addView(adTitle, rllTitle);

            RelativeLayout.LayoutParams rllAdvertiser = new RelativeLayout.LayoutParams(
                    (int) (image_W * 0.4), (int) (bannerHeight * 0.15));

            // The sponsor top equals the image height, 160 in the example, so it starts 20 px
            // above the image's bottom edge at 180.
            int advertiser_Top = image_H;
            int advertiser_Left = coverimage_Left + image_W
                    + (int) (image_W * 0.05);
            int advertiser_Right = 0;
            int advertiser_Bottom = 0;

            rllAdvertiser.setMargins(advertiser_Left, advertiser_Top,
                    advertiser_Right, advertiser_Bottom);
            addView(advertiser, rllAdvertiser);

        } else if (ad_W == 320 && ad_H == 100) {

            // For 320x100 at density 2.0, the banner is 640x200. The image is 170 px tall and
            // (int) 302.2 = 302 px wide, with top (200 - 170) / 2 = 15 and left (int) 19.2 = 19.
            image_W = (int) ((bannerHeight * 0.85) * 16 / 9);
            image_H = (int) (bannerHeight * 0.85);
            RelativeLayout.LayoutParams rllCoverImage = new RelativeLayout.LayoutParams(
                    image_W, image_H);

            int coverimage_Top = (bannerHeight - image_H) / 2;
            int coverimage_Left = (int) (bannerWidth * 0.03);
            int coverimage_Right = 0;
            int coverimage_Bottom = (bannerHeight - image_H) / 2;

            rllCoverImage.setMargins(coverimage_Left, coverimage_Top,
                    coverimage_Right, coverimage_Bottom);
            addView(adImage, rllCoverImage);

            RelativeLayout.LayoutParams rllTitle = new RelativeLayout.LayoutParams(
                    bannerWidth - image_W - coverimage_Left,
                    (int) (bannerHeight * 0.5));

            int title_Top = coverimage_Top;
            int title_Left = coverimage_Left + image_W;
            int title_Right = 0;
            int title_Bottom = 0;

            rllTitle.setMargins(title_Left, title_Top, title_Right,
                    title_Bottom);
            addView(adTitle, rllTitle);

            RelativeLayout.LayoutParams rllAdvertiser = new RelativeLayout.LayoutParams(
                    (int) (image_W * 0.6), (int) (bannerHeight * 0.15));

            // Here the sponsor top is the image height minus the bottom gap: 170 - 15 = 155 in the
            // example.
            int advertiser_Top = image_H - coverimage_Bottom;
            int advertiser_Left = coverimage_Left + image_W
                    + (int) (image_W * 0.05);
            int advertiser_Right = 0;
            int advertiser_Bottom = 0;

            rllAdvertiser.setMargins(advertiser_Left, advertiser_Top,
                    advertiser_Right, advertiser_Bottom);
            addView(advertiser, rllAdvertiser);

        }

        // AdLink
        RelativeLayout.LayoutParams rllAdclick = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
        // This full-size transparent View is added after the content, so it sits over everything
        // placed so far, button included, and every tap there goes to this one handler.
        View clickV = new View(getContext());

        clickV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.bannerUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }

                setAdClick();
            }
        });

        int click_Top = 0;
        int click_Left = 0;
        int click_Right = 0;
        int click_Bottom = 0;

        rllAdclick.setMargins(click_Left, click_Top, click_Right, click_Bottom);
        addView(clickV, rllAdclick);

        // ICON
        RelativeLayout.LayoutParams rllCoverImage1 = new RelativeLayout.LayoutParams(
                (int) (bannerWidth * 0.06), (int) (bannerWidth * 0.06));

        // getFactoryIcon does not use its view argument; the icon is placed by the margins below.
        View vFactoryIcon = getFactoryIcon(rdo.item, rlBk);

        // For a 600x500 px banner, the icon is 36 px square at left 564 and top 464, in the
        // bottom-right corner.
        int icon_Top = bannerHeight - (int) ((bannerWidth * 0.06));
        int icon_Left = bannerWidth - (int) ((bannerWidth * 0.06));
        int icon_Right = 0;
        int icon_Bottom = 0;

        rllCoverImage1.setMargins(icon_Left, icon_Top, icon_Right, icon_Bottom);
        // Added last, so the icon lies above the click layer and its own link stays reachable.
        addView(vFactoryIcon, rllCoverImage1);

    }

    /**
     * Video2VideoAd
     */
    private void setVideo2Ad(int adW, int adH, View bannerView, VideoView videoView) {

        // Splits the ad vertically: video in the top 68%, cover image below it, mute button
        // top-left and brand icon bottom-right. For 300x250 at density 2.0, the video is 600x340
        // px and the image 600x160 starting at y 340.
        int bannerWidth = adW;
        int bannerHeight = adH;

        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                bannerWidth, bannerHeight);
        RelativeLayout rlBk = new RelativeLayout(getContext());
        rlBk.setBackgroundColor(Color.parseColor("#ffffff"));
        addView(rlBk, rllp);

        int video_W = bannerWidth;
        int video_H = (int) (bannerHeight * 0.68);
        RelativeLayout.LayoutParams rllpVideo = new RelativeLayout.LayoutParams(
                bannerWidth, (int) (bannerHeight * 0.68));
        int video_Top = 0;
        int video_Left = 0;
        int video_Right = 0;
        int video_Bottom = 0;
        rllpVideo.setMargins(video_Left, video_Top, video_Right, video_Bottom);
        addView(videoView, rllpVideo);

        Uri video = Uri.parse(rdo.item.v_videoUrl);
        // Playback is requested at once; AdVideoView gets the same VideoView and result to drive
        // its controls.
        videoView.setVideoURI(video);
        videoView.start();

        /**
         * AdVideo
         */
        adVideoView = new AdVideoView(getContext());
        adVideoView.setPlayVideoURL(videoView, rdo);

        // AdLink
        RelativeLayout.LayoutParams rllAdclick = new RelativeLayout.LayoutParams(video_W, video_H);
        // The click layer covers only the video area. The mute button is added after it and the
        // cover image below it, so both keep their own taps.
        View clickV = new View(getContext());

        clickV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.bannerUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
                setAdClick();

            }
        });

        int click_Top = 0;
        int click_Left = 0;
        int click_Right = 0;
        int click_Bottom = 0;

        rllAdclick.setMargins(click_Left, click_Top, click_Right, click_Bottom);
        addView(clickV, rllAdclick);

        // The mute button is 100x100 raw pixels, not scaled by density.
        FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(100, 100);
        fllp.gravity = Gravity.LEFT;

        adVideoView.setMutButton().setLayoutParams(fllp);
        addView(adVideoView.setMutButton(), fllp);

        // The cover takes the rest of the height: 500 - 340 = 160 px in the example.
        int bannerImage_H = bannerHeight - video_H;
        RelativeLayout.LayoutParams rllpBannerView = new RelativeLayout.LayoutParams(bannerWidth, bannerImage_H);

        int banner_Top = video_H;
        int banner_Left = 0;
        int banner_Right = 0;
        int banner_Bottom = 0;

        rllpBannerView.setMargins(banner_Left, banner_Top, banner_Right, banner_Bottom);
        addView(bannerView, rllpBannerView);

        // The cover image lies outside the video's click layer, so it gets its own click handler.
        bannerView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.bannerUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
                setAdClick();
            }
        });

        RelativeLayout.LayoutParams rllicon = new RelativeLayout.LayoutParams(
                (int) (bannerWidth * 0.06), (int) (bannerWidth * 0.06));

        // The brand icon goes in the bottom-right corner, as in setImageTextAd.
        View vFactoryIcon = getFactoryIcon(rdo.item, rlBk);

        int icon_Top = bannerHeight - (int) ((bannerWidth * 0.06));
        int icon_Left = bannerWidth - (int) ((bannerWidth * 0.06));
        int icon_Right = 0;
        int icon_Bottom = 0;

        rllicon.setMargins(icon_Left, icon_Top, icon_Right, icon_Bottom);
        addView(vFactoryIcon, rllicon);
    }

    /**
     * AdMob
     */
    private View buildAdMobView(String adUnitId) {
        // Clears this view, then creates the AdMob banner that setBannerAd attaches; its type 10
        // branch also stops refresh. A failed load removes the views and reports failure. Opening
        // the ad is passed to the host as a click, but sends none of this view's trackers.
        removeAllViews();
        com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(getContext());
        // AdMob requires size and unit ID to be set before loadAd is called.
        adView.setAdSize(ad_AdMobsize);
        adView.setAdUnitId(adUnitId);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
            }

            public void onAdFailedToLoad(int errorCode) {
                removeAllViews();
                Log.d("error code", String.valueOf(errorCode));
                if (mAdViewListener != null) {
                    mAdViewListener.OnAdViewLoadFail();
                }
            }

            public void onAdOpened() {
                if (mAdViewListener != null) {
                    mAdViewListener.OnAdViewClickToAd();
                }
            }

            public void onAdLeftApplication() {
            }

            public void onAdClosed() {
            }
        });

        return adView;

    }

    /**
     * FactoryIcon
     */
    private View getFactoryIcon(final WebServiceDO.ItemDO Item, View v) {
        // With iconDisplay "1", the bundled logo is shown when icon is empty, and icon is
        // downloaded otherwise; any other value leaves the ImageView blank. A click on it always
        // opens a fixed site and records no ad click.
        ImageView ivFactoryIcon = new ImageView(getContext());

        if (Item.iconDisplay.equals("1")) {
            if (Item.icon.equals("")) {
                // default logo

                loadBitmapFromSrc(ivFactoryIcon, AdImage.mfLogo());

            } else {
                // custom logo
                downloadAndDisplayImage(Item.icon, ivFactoryIcon);
            }
        }

        ivFactoryIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.adnetwork.example"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        return ivFactoryIcon;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Records the width offered by the parent; the measuring itself is left to RelativeLayout.
        ParentWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

    private void loadBitmapFromSrc(ImageView iv, Bitmap imageCode) {
        iv.setImageBitmap(imageCode);
    }

    private void loadActionBitmapFromSrc(ImageView iv, int imageResourse) {
        Resources myResourse = getResources();
        InputStream is = myResourse.openRawResource(imageResourse);
        Bitmap bmp = BitmapFactory.decodeStream(is);
        iv.setImageBitmap(bmp);
    }

    private void downloadAndDisplayImage(final String url, final ImageView imageView) {

        // Fetches on a background thread and sets the image on the main thread. A null result,
        // from an empty URL or any failure in loadImage, leaves the view unchanged.
        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                if (url.length() == 0 || url.length() < 1) {
                    return null;
                }
                return loadImage(url);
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
     * onImage
     */
    private static Bitmap loadImage(String url) {
        // Static, so it touches no view state. Any exception, including a malformed URL, returns
        // null. BitmapFactory also returns null for data it cannot decode, and the connection is
        // closed in finally on every path.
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
     * run Pirmary Image
     */
    private class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {

        /**
         * Error report for onPostExecute. It is written on the worker thread, and AsyncTask runs
         * onPostExecute after doInBackground has returned, so the value is visible there.
         */
        String errorURL;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Bitmap> doInBackground(String... urls) {
            // Downloads each URL in order. An empty URL or an IOException ends the loop and
            // returns what was loaded so far; setAd and setVideo2Image pass one URL, so the list
            // holds one bitmap or none.
            int count = urls.length;
            HttpURLConnection connection = null;

            List<Bitmap> bitmaps = new ArrayList<Bitmap>();

            for (int i = 0; i < count; i++) {
                try {

                    if (urls[i] == null || urls[i].length() < 1) {
                        // Colons in p become commas in the report.
                        errorURL = MessageFormat.format("https://t.adserve.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
                        return bitmaps;
                    }

                    URL currentURL = new URL(urls[i]);
                    connection = (HttpURLConnection) currentURL.openConnection();
                    connection.setDoInput(true);
                    connection.connect();

                    InputStream input = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    bitmaps.add(bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                    errorURL = MessageFormat.format("https://t.adserve.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");

                    // Besides the error URL that onPostExecute sends, the stack trace is sent as
                    // text to AdManage with the zone and ID.
                    AdManage admanage = new AdManage();
                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }

                    if (Andid.length() < 1) {
                        Andid = "0";
                    }

                    // A PrintWriter over a CharArrayWriter captures printStackTrace output as a
                    // String.
                    CharArrayWriter cw = new CharArrayWriter();
                    PrintWriter w = new PrintWriter(cw);
                    e.printStackTrace(w);
                    w.close();
                    String exceptionText = cw.toString();

                    admanage.sendException(String.valueOf(Zone), Andid, exceptionText);

                    return bitmaps;
                } finally {
                    // The finally block runs on each pass, including the early returns, so the
                    // connection is closed before the task leaves.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            return bitmaps;

        }

        @Override
        protected void onPostExecute(List<Bitmap> result) {

            // An empty list means nothing usable was fetched: it sends errorURL, stops refresh and
            // fails. Otherwise the list replaces bitmapList for show.
            if (result.size() < 1) {
                setFeebackTrack(5, errorURL);
                refreshAdHandler.removeCallbacks(refreshAdRunnable);
                if (mAdViewListener != null) {
                    mAdViewListener.OnAdViewLoadFail();
                }
            } else {
                bitmapList = result;
                if (mAdViewListener != null) {
                    mAdViewListener.OnAdViewLoadSuccess();
                }

            }

        }
    }

    private void onTrackurl(String url) {
        // Sends one tracking URL through AdManage.feebackURL, tagged with the current ID and zone;
        // empty URLs are dropped.
        AdManage.feebackURL feeback = new AdManage.feebackURL();
        feeback.setAdid(Andid);
        feeback.setZoneId(String.valueOf(Zone));

        if (url.length() != 0 && url.length() >= 1) {
            feeback.execute(url);
        }

    }

    /**
     * Track URL
     */
    private void setFeebackTrack(int type, String url) {

        // Builds the URL for one event type and sends it. Type 1 adds d=2 to the given impression
        // URL, types 2 and 3 build view and click URLs from rdo and device data, and type 4 builds
        // the viewability URL from p. Type 5 extends a given error URL. Types 2 to 4 ignore the
        // url argument and need rdo to be set.
        DeviceInfo deviceInfo = new DeviceInfo();
        String strOSVersion = android.os.Build.VERSION.RELEASE;
        String strBrand = android.os.Build.BRAND;

        if (type == 1) {
            // ImpTrackURL
            url = url + "&d=2";

        } else if (type == 2) {
            // {0} is p with colons replaced by commas, and gl is always "0,0" here.
            url = MessageFormat.format("https://dmp.datahub.example/dmpreceiver/viewreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    rdo.item.p.replace(":", ","),
                    Andid,
                    "0,0",
                    strBrand,
                    strOSVersion,
                    deviceInfo.getNetWork(getContext()),
                    deviceInfo.getConnectionPara(getContext()).strTcn);
        } else if (type == 3) {
            url = MessageFormat.format("https://dmp.datahub.example/dmpreceiver/clickreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    rdo.item.p.replace(":", ","),
                    Andid,
                    "0,0",
                    strBrand,
                    strOSVersion,
                    deviceInfo.getNetWork(getContext()),
                    deviceInfo.getConnectionPara(getContext()).strTcn);
        } else if (type == 4) {
            // p goes in unaltered here, unlike in the view and click URLs.
            url = MessageFormat.format("https://ad.adserve.example/adserver/av?p={0}&type=1", rdo.item.p);
        } else if (type == 5) {
            // appID and osVer are appended after & with no key, so they must already be key=value
            // pairs.
            url += "&z=" + Zone + "&anid=" + Andid + "&" +
                    deviceInfo.getConnectionPara(getContext()).appID +
                    "&sdk=" + "2.0.0" +
                    "&" + deviceInfo.getConnectionPara(getContext()).osVer;
        }

        onTrackurl(url);

    }

    /**
     * set Listener
     */

    public void setOnAdViewLoaded(AdViewListener Linstener) {
        // Set this before getAd so that no result is missed.
        this.mAdViewListener = Linstener;
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }

    /**
     * HttpURL(gif/webview)
     */

    private class httpStatusCode extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Reports a GIF or iframe creative ready only if its URL answers HTTP 200; the body is not
         * read. An empty URL returns 0 and an IOException leaves -1, and both count as failure.
         */
        @Override
        protected Integer doInBackground(String... urls) {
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

                // getResponseCode returns the final status; HttpURLConnection follows
                // same-protocol redirects by default.
                statusCode = connection.getResponseCode();

            } catch (IOException e) {
                e.printStackTrace();

                AdManage admanage = new AdManage();
                if (String.valueOf(Zone).length() < 1) {
                    Zone = 0;
                }

                if (Andid.length() < 1) {
                    Andid = "0";
                }

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                String exceptionText = cw.toString();

                // Same exception report as DownloadTask.
                admanage.sendException(String.valueOf(Zone), Andid, exceptionText);

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return statusCode;

        }

        @Override
        protected void onPostExecute(Integer result) {

            // Only exactly 200 succeeds; for example, 204 or 404 fails and stops refresh.
            if (result == HttpURLConnection.HTTP_OK) {

                if (mAdViewListener != null) {
                    mAdViewListener.OnAdViewLoadSuccess();
                }
            } else {
                refreshAdHandler.removeCallbacks(refreshAdRunnable);
                if (mAdViewListener != null) {
                    mAdViewListener.OnAdViewLoadFail();
                }

            }

        }
    }

    /**
     * CallBack (Other)
     */

    private void setAdClick() {
        // Every click path ends here. It sends the DMP view-and-click URL, the DMP click URL and
        // each stored third-party click tracker, then tells the host.
        setFeebackTrack(3, "");
        velvozoDMP_URL(2);
        setThirdPatryClickTrackUrl();
        if (mAdViewListener != null) {
            mAdViewListener.OnAdViewClickToAd();
        }
    }

    private void setActiveViewLog() {

        // This handler is local, so releaseAd does not cancel a pending ping.
        Handler handler1 = new Handler();
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Get ActiveView
                setFeebackTrack(4, "");

            }
        };

        // The viewability ping goes out one second after the impression.
        handler1.postDelayed(runnable, 1000);

    }

    private void refreshAD() {
        // create a Runnable
        refreshAdRunnable = new Runnable() {
            public void run() {
                // The repost reads the field, which still points at this runnable unless refreshAD
                // has run again.
                requestAd();
                // 動態設定2分鐘後自動更新廣告
                refreshAdHandler.postDelayed(refreshAdRunnable, RefreshAdTime);
            }
        };

        // The first run waits a full interval, since getAd has already made the first request.
        refreshAdHandler.postDelayed(refreshAdRunnable, RefreshAdTime);
    }

    /**
     * DMP URL
     */

    private void velvozoDMP_URL(int type) {

        // Builds the query shared by the impression call (type 1) and the click call (any other
        // type) and sends it to one of two endpoints. gl keeps lat and lng from their fifth
        // character on, dropping a four-character prefix.
        DeviceInfo di = new DeviceInfo();
        String dmpType = "&DMP_TYPE=APP";
        String pInfo = "&p=" + rdo.item.p.replace(":", ",");
        String adid = "&adid=" + Andid;
        String gl = "&gl=" + di.getConnectionPara(getContext()).lat.substring(4) + "," + di.getConnectionPara(getContext()).lng.substring(4);
        String os = "&os=Android";
        String appid = "&" + di.getConnectionPara(getContext()).appID;
        String sdk = "&sdk=2.0.0";
        String brand = "&brand=" + android.os.Build.BRAND;
        String release = "&release=" + android.os.Build.VERSION.RELEASE;
        String nt = "&nt=" + di.getNetWork(getContext());
        String tcn = "&" + di.getConnectionPara(getContext()).strTcn;

        // Eleven %s slots match the eleven parts in order; each part carries its own &.
        String combination = String.format("%s%s%s%s%s%s%s%s%s%s%s", dmpType, pInfo, adid, gl, os, appid, sdk, brand, release, nt, tcn);
        if (type == 1) {
            String impUrl = "https://cft.adserve.example/dmp/sdk?track_type=imp" + combination;
            onTrackurl(impUrl);
        } else {
            String clickUrl = "https://cft.adserve.example/dmp/sdk?track_type=click" + combination;
            onTrackurl(clickUrl);
        }
    }

    /**
     * Nielsen
     */
    private String nielsenParameter() {

        // Builds the extra parameters appended to some third-party impression URLs: OS group,
        // device group, device ID, platform, app version, OS version, a uoo flag and the time in
        // seconds.
        String c7 = "&c7=osgrp,ANDROID";

        String c8;
        Boolean isTablet = AdManage.isTabletDevice(getContext());
        // Tablets send TAB and all other devices PHN.
        if (isTablet == true) {
            c8 = "&c8=devgrp,TAB";
        } else {
            c8 = "&c8=devgrp,PHN";
        }

        String c9;
        String uoo;

        // If no advertising ID has been stored yet, the Android ID goes in devid with uoo=1;
        // otherwise Andid, possibly "0", goes in with uoo=0.
        String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (Andid == null) {
            c9 = "&c9=devid," + android_id;
            uoo = "&uoo=1";
        } else {
            c9 = "&c9=devid," + Andid;
            uoo = "&uoo=0";
        }

        String c10 = "&c10=plt,MBL";
        String c12 = "&c12=apv,2.0.0";
        String c14 = "&c14=osver," + android.os.Build.VERSION.RELEASE;

        // Whole seconds since the epoch; for example, 1234567 ms gives 1234.
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();
        String r = "&r=" + ts;

        return String.format("%s%s%s%s%s%s%s%s", c7, c8, c9, c10, c12, c14, uoo, r);
    }

    /**
     * 3rd Party 圖片監測
     */
    private void setThirdPartyTrackUrl() {
        // The click trackers kept are the shown ad's alone.
        clickTrackUrlArray.clear();
        // Fetches the tracker list only when thirdPartyTrack is "1". The reply is parsed twice:
        // impression URLs are sent at once, and click URLs are stored for later clicks. Request
        // errors are ignored, which leaves no third-party trackers for this ad.
        AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(getContext());
        final AdManage manage = new AdManage();
        manage.setAdid(Andid);
        manage.setZoneId(String.valueOf(Zone));

        admanage.setOnAdManageLoaded(new AdManageListener() {

            @Override
            public void getJsonObj(String requestResult) {
                getThirdPartyImp(manage.parserThirdParty(requestResult));
                getThirdPartyClick(manage.parserThirdParty(requestResult));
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
     * Sends each non-empty impression URL. URLs without the measurement domain are sent as is.
     * URLs with it get nielsenParameter appended only when the text before the domain is one of
     * two exact prefixes; any other URL with that domain is skipped.
     */
    private void getThirdPartyImp(WebServiceDO.thirdPartyItem parseResult) {

        if (parseResult != null) {

            WebServiceDO.thirdPartyItem tpItem = parseResult;

            if (tpItem.imp.size() >= 1 && tpItem.imp != null) {
                for (int i = 0; i < tpItem.imp.size(); i++) {
                    if (tpItem.imp.get(i).length() != 0 && tpItem.imp.get(i).length() >= 1) {
                        String url = tpItem.imp.get(i);

                        String sendTrack = "";

                        // indexOf gives where the domain starts, so substring(0, index) is the
                        // scheme and subdomain before it.
                        int searchBeginIndex = url.indexOf(".imrworldwide.com");

                        if (searchBeginIndex != -1) {

                            if (url.substring(0, searchBeginIndex).equals("https://secure-cert")) {
                                sendTrack = url + nielsenParameter();
                            } else if (url.substring(0, searchBeginIndex).equals("https://secure-gl")) {
                                sendTrack = url + nielsenParameter();
                            }

                        } else {
                            sendTrack = url;
                        }

                        // sendTrack stays empty in the skipped case, so nothing is sent.
                        if (sendTrack.length() != 0 && sendTrack.length() >= 1) {
                            onTrackurl(sendTrack);
                        }
                    }
                }
            }

        }

    }

    /**
     * Adds each non-empty click URL to clickTrackUrlArray. setThirdPartyTrackUrl cleared the list
     * first, so it holds only this ad's trackers.
     */
    private void getThirdPartyClick(WebServiceDO.thirdPartyItem parseResult) {

        if (parseResult != null) {

            WebServiceDO.thirdPartyItem tpItem = parseResult;

            if (tpItem.click.size() >= 1 && tpItem.click != null) {
                for (int i = 0; i < tpItem.click.size(); i++) {
                    if (tpItem.click.get(i).length() != 0 && tpItem.click.get(i).length() >= 1) {
                        String url = tpItem.click.get(i);
                        clickTrackUrlArray.add(url);
                    }
                }
            }

        }

    }

    /**
     * Sends every stored third-party click tracker on each click; with none stored, the loop sends
     * nothing.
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
