/*
 * Fetches one bottom banner ad for a zone and shows its HTML in a WebView as wide as the display,
 * with a height of 0.5625 of that width. It also fires tracking hits when the ad is displayed and
 * when it is clicked. getAd starts an AdManage request, and its callback stores the result and
 * Adid. For accepted banner types the callback reports success and, if autoShow is set, renders at
 * once; otherwise show() renders later. setAdView adds the WebView and sends impression, DMP, ssp,
 * active-view and third-party hits, while link taps inside the page go to onClickAd, which opens
 * the target and sends the click trackers collected earlier. resultDO, Adid, Zone and the sizes
 * computed by getScreen are shared state read by the rendering, tracking and overlay methods, so
 * rendering has to follow a stored result.
 */
package com.velvozo.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvozo.ad.Listener.AdBottomListener;
import com.velvozo.ad.Listener.AdManageListener;
import com.google.android.gms.common.util.ArrayUtils;

import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** *以搭配AdManage產生的
    * 1. 底部廣告
     */
public class AdBottomView extends RelativeLayout {

    private final String TAG = "VelvoZo-Debug-Log";	/**  debug log 開關  ***/
    /**
     * Gates showLog output and, if true when the WebView is built, turns on WebView content
     * debugging; of the methods shown, only getAd(int, boolean) sets it.
     */
    private boolean outputDebugInfo = false;
    private int Zone;					
    /**
     * Set by getScreen: the width equals the display width and the height is 0.5625 of it, so 1080
     * gives 607; the close button, icon and active-view check all scale from these values.
     */
    private int ad_w, ad_h;   // 廣告尺寸
    private float screen_density = 1; //螢幕解析度
    private int screen_w = 0, screen_h = 0; //畫面顯示寬高
    private boolean autoShow = false; //是否自動show廣告(default = false)
    /**
     * Replaced by the id passed to the request callback; it feeds every tracking URL, error report
     * and the third-party request.
     */
    private String Adid = "0";  //廣告流水號

    private AdBottomListener mListener; //Listener
    /**
     * Holds the latest request; setThirdPartyTrackUrl replaces it with the third-party request,
     * and releaseAd clears it.
     */
    private AdManage.AdRequest adRequest = null; //廣告請求
    /**
     * Last result from the request callback, stored before its result and type are checked; show,
     * rendering and all tracking read item fields from it.
     */
    private WebServiceDO.ResultDO resultDO = null; //取得廣告json保存object
    private ExecutorService executorService = null; //ICON THREAD
    /**
     * Fetched on the first setFeedbackTrack call and reused afterwards; velvozoDMP_URL reads its
     * fields and relies on setFeedbackTrack having run first.
     */
    private DeviceInfo.DeviceFeedback feedbackStr = null;  //浮水印返回parameter
    /**
     * Filled by getThirdPartyClick from the third-party response and sent again on every ad click.
     */
    private ArrayList<String> clickTrackUrlArray = new ArrayList<>();  //unity & 響應追蹤 - 存放三方Click URL

    /**
     * 繼承用
     *
     * @param context
     */
    public AdBottomView(Context context) {
        super(context);
    }

    /**
     * 繼承用
     *
     * @param context
     * @param attrs
     */
    public AdBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 繼承用
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public AdBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loading事件
     *
     * @param listener
     */
    public void setOnAdBottomViewListener(AdBottomListener listener) {
        // May stay null; every callback site checks it before calling.
        this.mListener = listener;
    }

    /**
     * 可設定自動顯示廣告
     */
    public void setAutoShow() {
        // A one-way switch with no way to turn it off, and it only takes effect if set before
        // setAdResult runs.
        this.autoShow = true;
    }

    /**
     * 取廣告
     * @param Zone 廣告ID
     */
    public void getAd(int Zone) {
        // The zone is stored before requestAd reads it; the outcome arrives later through the
        // listener rather than as a return value.
        this.Zone = Zone;
        requestAd();
    }

    /**
     * 取廣告
     * @param Zone 廣告ID
     * @param outputLog debug log開關
     */
    public void getAd(int Zone, boolean outputLog) {
        // Set first so that logs from the request, and the WebView debugging flag at render time,
        // follow it.
        this.outputDebugInfo = outputLog;
        getAd(Zone);
        showLog("Get Ad.");
    }

    /**
     * 進行廣告請求
     */
    private void requestAd() {
        // Clears the ad, icon and close button left by an earlier request, so each new result
        // starts from an empty layout.
        removeAllViews();
        adRequest = new AdManage.AdRequest(this.getContext());
        adRequest.setZoneId(String.valueOf(Zone));
        // Only getJsonObj stores Adid and the result; third-party data is ignored on this main
        // request, and an error just notifies the listener.
        adRequest.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(WebServiceDO.ResultDO wdo, String adid) {
                showLog("Request get ad json.");
                Adid = adid;
                setAdResult(wdo);
            }

            @Override
            public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem wtp) {
            }

            @Override
            public void getOnRequestErrorURL(String url) {
                showLog("Request get ad error.");
                if (null != mListener)
                    mListener.OnAdBottomLoadFail();
            }
        });
        // Starts the request; nothing is rendered until the callback delivers a result.
        adRequest.execute();
    }

    /**
     * 判斷廣告回來的結果
     * @param Result
     */
    private void setAdResult(WebServiceDO.ResultDO Result) {
        // A null result counts as a load failure and leaves resultDO unchanged.
        if (null != Result) {
            showLog("Get result success.");
            showLog(AdManage.AdRequest.jsonValue);
            resultDO = Result;

            // A result value of "0" fires the failure callback.
            if (resultDO.result.equals("0"))
            {
                showLog("Find ad Fail.");
                if (null != mListener)
                    mListener.OnAdBottomLoadFail();
            }
            else {
                // Only these banner types, or type 1000 below, report success; any other type
                // fires the failure callback.
                int[] TypeList = new int[]{37, 38, 39, 44};
                int TypeId = resultDO.item.bannerType;
                if (ArrayUtils.contains(TypeList, TypeId)) {
                    showLog("Find ad success.");
                    if (null != mListener)
                        mListener.OnAdBottomLoadSuccess();
                    // With autoShow set, HTML ads render as soon as they arrive; other media types
                    // report success but nothing in this class renders them.
                    if (autoShow && null != resultDO && resultDO.item.mediaType.toLowerCase().equals("html"))
                        setAdView(buildTypeWebView(resultDO.item));
                } else if (TypeId == 1000) {
                    showLog("Find temp ad success.");
                    if (null != mListener)
                        mListener.OnAdBottomLoadSuccess();
                    if (autoShow && null != resultDO && resultDO.item.mediaType.toLowerCase().equals("html"))
                        setAdView(buildTypeWebView(resultDO.item));
                } else {
                    showLog("Find ad Fail.");
                    if (null != mListener)
                        mListener.OnAdBottomLoadFail();
                }
            }
        }
        else {
            if (null != mListener)
                mListener.OnAdBottomLoadFail();
            showLog("Get result fail.");
        }
    }

    /**
     * 顯示廣告
     */
    public void show() {
        // Renders only when autoShow is off, because autoShow already rendered in setAdResult; it
        // does nothing with no result yet or with a non-HTML media type.
        if (null != resultDO && resultDO.item.mediaType.toLowerCase().equals("html") && !this.autoShow) {
            showLog("Ad show.");
            setAdView(buildTypeWebView(resultDO.item));
        }
    }

    /**
     * 獲得螢幕顯示像素
     */
    private void getScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Uses the default display's metrics, not this view's measured size, so the ad matches the
        // screen width wherever the view is placed.
        ad_w = dm.widthPixels;
        // The height is truncated: a width of 1080 gives 607.5, stored as 607.
        ad_h = (int) (ad_w * 0.5625F);
        screen_w = dm.widthPixels;  //畫面寬度
        screen_h = dm.heightPixels; //畫面高度
        screen_density = dm.density; //解析度
        showLog("Screen Width: " + String.valueOf(screen_w) + ", Height: " + String.valueOf(screen_h) + ", Density: " + String.valueOf(screen_density));
        showLog("AD Width: " + String.valueOf(ad_w) + ", Height: " + String.valueOf(ad_h));
    }

    /**
     * debug log
     * @param str
     */
    private void showLog(String str) {
        if(outputDebugInfo)
            Log.i(TAG, "*** " + str + " ***");
    }

    /**
     * 建立廣告外觀(WebView)
     * @param item
     * @return
     */
    private View buildTypeWebView(WebServiceDO.ItemDO item) {
        // The returned view displays item.bannerImage; its client adds the overlays and routes
        // link taps.
        final WebView wv = new WebView(this.getContext());
        wv.setBackgroundColor(Color.TRANSPARENT);
        // The WebView cache is per application, so this also clears it for every other WebView in
        // the app.
        wv.clearCache(true); //清除快取

        // 隱藏scrollbar
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);

        //設定要打開js
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true); //設定可以使用localStorage

        //隱藏縮放按鈕
        wv.getSettings().setDisplayZoomControls(false);

        //debug log 開啟時開啟WebView Inspector（Chrome DevTools），可用Chrome檢查js錯誤
        if (outputDebugInfo)
            WebView.setWebContentsDebuggingEnabled(true);
        //add Custom Agent String
        wv.getSettings().setUserAgentString(wv.getSettings().getUserAgentString() + "/" + "VelvoZo SDK Dev");

        //自動適應手機螢幕 - 重點
        wv.getSettings().setUseWideViewPort(true);
        //把content撐到跟webview一樣寬
        wv.getSettings().setLoadWithOverviewMode(true);

        // onPageFinished adds the icon and close button only after the page has loaded, so they
        // sit above the WebView. Returning true from shouldOverrideUrlLoading keeps every
        // navigation out of the WebView and hands non-empty URLs to onClickAd, so a tap on any
        // link in the page counts as an ad click.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setIcon(wv);
                setCloseButton(wv);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                if (null != url && url.length() > 0) {
                    onClickAd(url);
                }
                return true;
            }
        });

        // Content containing a <meta tag is loaded untouched. Anything else is placed inside a
        // <script> element in a page with a device-width viewport and zero body margins, so in
        // that case bannerImage has to be JavaScript, not markup.
        String html = item.bannerImage;
          //判斷是否有<meta> 標籤
        if(html.contains("<meta")) {
            //直接html data set 給頁面
            wv.loadDataWithBaseURL(null, html, "text/html; charset=utf8", "UTF-8", null);
        }
        else
        {
            //html config val
            String startTag = "<html>";
            //修正頁面大小與致裁切的問題，就是要加入<meta name="viewport" content="width=device-width, user-scalable=yes">這段
            String head = "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />" +
                    "  <style> body{ padding: 0; margin: 0; } " +
                    " </style></head><body><script>";
            String htmlText = html;
            String closedTag = "</script></body></html>";
            //將html config組合起來
            String changeFontHtml = startTag + head + htmlText + closedTag;
            //load 至html
            wv.loadDataWithBaseURL(null, changeFontHtml, "text/html; charset=utf8", "UTF-8", null);
        }
        // A set id is needed because setIcon and setCloseButton align to ad_view.getId(); without
        // one, RelativeLayout has no anchor for their rules.
        wv.setId(1);
        return wv;
    }

    /**
     * 設定顯示廣告狀態
     * @param ad
     */
    private void setAdView(View ad) {
        if (null != ad) {
            // getScreen has to run first, because ad_w and ad_h size this view and are read later
            // by the close button, icon and active-view check.
            getScreen();
            android.widget.RelativeLayout.LayoutParams rl = new android.widget.RelativeLayout.LayoutParams(ad_w, ad_h);// 建立 LayoutParams 包含寬高
            addView(ad, rl); //設定廣告顯示架構
            bringToFront();
            // The hits go in a fixed order: the item's impression URL, the DMP view, the DMP
            // impression, the ssp pixel, the active-view listener, then the third-party request.
            // The velvozoDMP_URL call comes after setFeedbackTrack, so feedbackStr is already
            // filled.
            setFeedbackTrack(1, resultDO.item.impTarck);    //執行imp監測
            setFeedbackTrack(2, "");    //執行DMP view監測
            velvozoDMP_URL(1);
            setFeedbackTrack(6, "");    //執行ssp監測
            setActiveViewLog(); //執行AV監測
            setThirdPartyTrackUrl(); //執行三方追蹤
        }
    }

    /**
     * 執行監測 (imp / DMP / AV / 錯誤回報 / ssp)
     * @param feedback_type
     * @param url
     */
    private void setFeedbackTrack(int feedback_type, String url) {
        // Device parameters are fetched once per view and shared by all later tracking calls.
        if (feedbackStr == null) {
            DeviceInfo dd = new DeviceInfo();
            feedbackStr = dd.getFeedbackParameter(this.getContext());
        }
        //添加imp type-flag
        try {
            // Each type builds or amends the URL. Type 1 appends &d=2 to the given impression URL,
            // 2 and 3 fill the DMP view and click templates, 4 fills the active-view URL, 5
            // appends zone, Adid, app id, SDK and OS version to a given error URL, and 6 fills the
            // ssp pixel; any other type sends url unchanged.
            if (feedback_type == 1) {
                url = url + "&d=2";
            } else if (feedback_type == 2) {
                String urlFormat = "https://dmp.dmp-partner.example/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}";
                // MessageFormat inserts the string arguments as given: colons in p become commas,
                // so "a:b" is sent as "a,b", and the location is fixed at 0,0.
                url = MessageFormat.format(urlFormat,
                        /*0*/this.resultDO.item.p.replace(":", ","),
                        /*1*/this.Adid,
                        /*2*/"0,0",
                        /*3*/feedbackStr.strBrandNoKey,
                        /*4*/feedbackStr.strOsVerNoKey,
                        /*5*/feedbackStr.strNetWorkNoKey,
                        /*6*/feedbackStr.strTcnNoKey);
            } else if (feedback_type == 3) {
                String urlFormat = "https://dmp.dmp-partner.example/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}";
                url = MessageFormat.format(urlFormat,
                        /*0*/this.resultDO.item.p.replace(":", ","),
                        /*1*/this.Adid,
                        /*2*/"0,0",
                        /*3*/feedbackStr.strBrandNoKey,
                        /*4*/feedbackStr.strOsVerNoKey,
                        /*5*/feedbackStr.strNetWorkNoKey,
                        /*6*/feedbackStr.strTcnNoKey);
            } else if (feedback_type == 4) {
                String urlFormat = "https://ad.adserver.example/adserver/av?p={0}&type=1";
                url = MessageFormat.format(urlFormat, this.resultDO.item.p);
            } else if (feedback_type == 5) {
                url += "&z=" + this.Zone + "&anid="+ this.Adid +"&" + feedbackStr.strAppid + "&sdk=" + WebServiceDO.VERSION + "&" + feedbackStr.strOsVer;
            }else if(feedback_type==6) {
                // The host prefix comes from an AdManage hash of Adid, and the same Adid is also
                // sent as bd.
                String urlFormat="https://{0}.t.ssp.hinet.net/pixel?bd={1}&t={2}";
                url = MessageFormat.format(urlFormat,
                        /*0*/AdManage.setCHTHashid36(this.Adid),
                        /*1*/this.Adid,
                        /*2*/"cfapp");
            }
            // Empty URLs are dropped inside onTrackUrl.
            this.onTrackUrl(url);
        }catch(NullPointerException e){
            //when output Exception
            String exception = "NullPointerException";
            // A NullPointerException while building or sending, such as from a missing result or
            // device field, is reported once as a type 5 error URL instead of being thrown, and
            // the intended hit is not sent.
            int line_Number = 2;
            String errorType = "7";
            String errorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL, "0", errorType) + "&lineNum=" + line_Number + "&exception="+ exception;
            setFeedbackTrack(5, errorURL);
        }
        // Logged whether the hit was sent or an error was reported.
        this.showLog("FeebackTrack_Type("+feedback_type+")");
    }

    /**
     * AV監測
     */
    private void setActiveViewLog() {
        // The Handler is tied to the looper of the thread that calls setAdView and only delays the
        // active-view hit.
        final Handler handler = new Handler();
        // Runs on every global layout until the first pass where this view is visible, is shown,
        // and its visible rect meets the inner rectangle; the listener then removes itself, so
        // each rendered ad sends one active-view hit.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect ad_view = new Rect();
                getGlobalVisibleRect(ad_view);

                // The inner rectangle is the screen shrunk by half the ad size on each side. With
                // a 1080×1920 screen and a 1080×607 ad it is (540, 303, 540, 1617), a vertical
                // line, so intersect only needs the visible rect to straddle x = 540 and overlap y
                // 303 to 1617.
                int checkIntersectsW = screen_w - ad_w/2;
                int checkIntersectsH = screen_h - ad_h/2;
                //view呈現狀態判斷
                Rect screen = new Rect(ad_w/2, ad_h/2,checkIntersectsW ,checkIntersectsH);
                if (getVisibility() == VISIBLE && isShown() && screen.intersect(ad_view)) {
                    activeViewLog(handler);
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * AV監測(連接webservice)
     * @param handler
     */
    private void activeViewLog(Handler handler) {
        Runnable runnable = new Runnable() {
            public void run() {
                setFeedbackTrack(4, "");
            }
        };
        // The active-view hit goes out 1000 ms after visibility is first seen.
        handler.postDelayed(runnable, 1000);
    }

    private void onTrackUrl(String url) {
        // Each hit uses a new request object tagged with the current Adid and zone.
        final AdManage.feebackURL feeback = new AdManage.feebackURL();
        feeback.setAdid(this.Adid);
        feeback.setZoneId(String.valueOf(this.Zone));
        if (url.length() == 0 || url.length() < 1) {
        } else {
            feeback.execute(url);
        }
    }

    /**
     * 浮水印記錄量測
     * @param Type
     */
    private void velvozoDMP_URL(int Type) {
        // The field reads below need feedbackStr to be non-null; setAdView and onClickAd ensure
        // this by calling setFeedbackTrack first.
        if (feedbackStr != null) {
            DeviceInfo dd = new DeviceInfo();
            feedbackStr = dd.getFeedbackParameter(this.getContext());
        }

        String dmpType = "&DMP_TYPE=APP";
        String pInfo = "&p=" + this.resultDO.item.p.replace(":", ",");
        String adid = ("&adid=" + this.Adid);
        String gl = "&gl=";
        // Missing location values, or values shorter than five characters, give gl=0,0; otherwise
        // the first four characters of each are dropped and the rest are joined with a comma.
        String lat = feedbackStr.strLatNoKey;
        String lng = feedbackStr.strLngNoKey;
        if (lat != null && lng != null){
            if (lat.length() < 5 || lng.length() < 5){
                // 'info' is empty
                gl += "0,0";
            }else{
                // 'info' is not empty
                gl += lat.substring(4) + "," + lng.substring(4);
            }
        }else{
            // 'info' is empty
            gl += "0,0";
        }
        String os = "&os=Android";
        String appid = ("&" + feedbackStr.strAppid);
        String sdk = "&sdk=" + WebServiceDO.VERSION;
        String brand = "&brand=" + feedbackStr.strBrandNoKey;
        String release = "&release=" + feedbackStr.strOsVerNoKey;
        String nt = "&nt=" + feedbackStr.strNetWorkNoKey;
        String tcn = ("&" + feedbackStr.strTcn);
        // Eleven parts are joined in a fixed order, and since each starts with &, they append
        // directly to the base URL's query.
        String combination = String.format("%s%s%s%s%s%s%s%s%s%s%s", dmpType, pInfo,adid,gl,os,appid,sdk,brand,release,nt,tcn);

       // Type 1 sends the impression variant; any other value, as used by onClickAd, sends the
       // click variant.
       if(Type==1){
           String  impUrl = "https://cft.adserver.example/dmp/sdk?track_type=imp" + combination;
           onTrackUrl(impUrl);
       }else{
           String clickUrl = "https://cft.adserver.example/dmp/sdk?track_type=click" + combination;
           onTrackUrl(clickUrl);
       }
    }

    /**
     * 點擊廣告後動作(連接廣告標的網頁)
     * @param url
     */
    private void onClickAd(String url) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required when getContext() is not an Activity.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    //call by application context
            getContext().startActivity(viewIntent);    //call activity context

            // Click tracking runs only after startActivity returns, so a failed launch sends no
            // click hits and does not call OnAdBottomClick.
            setFeedbackTrack(3, "");    //執行click監測
            //執行量測click
            velvozoDMP_URL(2);
            //執行三方Click監測
            setThirdPatryClickTrackUrl();

            if (null != mListener)
                mListener.OnAdBottomClick();
        } catch (ActivityNotFoundException e) {
            // A failed launch is reported instead of thrown: a header with Adid, p, SDK version,
            // device model and OS release is put before the stack trace and sent through
            // AdManage.sendException with the exception's label.
            AdManage Exception = new AdManage();
            if(String.valueOf(this.Zone).length()<1)    this.Zone = 0;
            // An empty Adid is reported as "0".
            if(this.Adid.length()<1)    this.Adid = "0";
            String sdkVersion = WebServiceDO.VERSION;
            String modelName = DeviceInfo.getDeviceName();
            if(modelName==null||modelName.length()<0)   modelName = "No Data";
            String osVersionName = android.os.Build.VERSION.RELEASE;    //系統版本
            if(osVersionName==null||osVersionName.length()<0)   osVersionName = "No Data";
            //將廣告資訊添加至stack trace報表
            String information = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", this.Adid, this.resultDO.item.p, sdkVersion, modelName, osVersionName);
            final CharArrayWriter cw = new CharArrayWriter();
            final PrintWriter w = new PrintWriter(cw);
            e.printStackTrace(w);
            w.close();
            String trace = String.format("%s\n%s", information, cw.toString());
            Exception.sendException(String.valueOf(this.Zone), this.Adid, trace, "ActivityNotFoundException");
        }catch (Exception e) {
            // Same report for any other exception, labelled "Exception", including failures in the
            // tracking calls that follow the launch.
            AdManage Exception = new AdManage();
            if(String.valueOf(this.Zone).length()<1)    this.Zone = 0;
            if(this.Adid.length()<1)    this.Adid = "0";
            String sdkVersion = WebServiceDO.VERSION;
            String modelName = DeviceInfo.getDeviceName();
            if(modelName==null||modelName.length()<0)   modelName = "No Data";
            String osVersionName = android.os.Build.VERSION.RELEASE;    //系統版本
            if(osVersionName==null||osVersionName.length()<0)   osVersionName = "No Data";
            //將廣告資訊添加至stack trace報表
            String information = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", this.Adid, this.resultDO.item.p, sdkVersion, modelName, osVersionName);
            final CharArrayWriter cw = new CharArrayWriter();
            final PrintWriter w = new PrintWriter(cw);
            e.printStackTrace(w);
            w.close();
            String trace = String.format("%s\n%s", information, cw.toString());
            Exception.sendException(String.valueOf(this.Zone), this.Adid, trace, "Exception");
        }
    }

    /**
     * 建立廣告關閉按鈕
     * @param ad_view 廣告頁面
     */
    private void setCloseButton(View ad_view) {
        if (null != getContext()) {
            ImageView ivClose = new ImageView(getContext());
            ivClose.setImageBitmap(AdImage.dialogClose());
            // A tap removes every child, including the ad, icon and button, then notifies the
            // listener; resultDO is kept.
            ivClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeAllViews();
                    if(mListener!=null)
                        mListener.OnAdBottomClose();
                }
            });
            // A square 10% of the ad width: 1080 gives 108.
            int closeSize = (int) (((ad_w * 0.1)));
            RelativeLayout.LayoutParams rllpClose = new RelativeLayout.LayoutParams(closeSize, closeSize);
            // Anchored to the WebView's top-right corner through the id set in buildTypeWebView.
            rllpClose.addRule(RelativeLayout.ALIGN_RIGHT, ad_view.getId());          //設定顯示位置(相對於wv)
            rllpClose.addRule(RelativeLayout.ALIGN_TOP, ad_view.getId());          //設定顯示位置(相對於wv)
            addView(ivClose, rllpClose);
        }
    }

    /**
     * 建立廣告icon
     * @param adView wv
     */
    private void setIcon(View adView) {
        // Reads resultDO, so it depends on a stored result; a null icon view adds nothing.
        View vIcon = getFactoryIcon(resultDO.item);
        if (vIcon != null) {
            // 6% of the ad width: 1080 gives 64.8, truncated to 64.
            int iconSize = (int) ((ad_w * 0.06));
            RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams(iconSize, iconSize);
            rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adView.getId());           //設定顯示位置(相對於wv)
            rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adView.getId());           //設定顯示位置(相對於wv)
            addView(vIcon, rllpIcon);
        }
    }

    /**
     * 連接url下載圖檔
     * @param item
     * @return
     */
    private View getFactoryIcon(final WebServiceDO.ItemDO item) {
        ImageView icon = null;
        // A null item.icon gives no icon at all, while an empty string shows the bundled logo
        // instead.
        if (null == item.icon || null == getContext())
            return icon;
        icon = new ImageView(getContext());

        // With iconDisplay other than "1", the view is still returned and clickable but has no
        // image.
        if (item.iconDisplay.equals("1")) {
            if (item.icon.equals("")) {
                icon.setImageBitmap(AdImage.mfLogo());
            } else {
                downloadImage(item.icon, icon);
            }
        }

        // Tapping the icon opens item.iconUrl without any click tracking, and a failed launch is
        // reported the same way as in onClickAd.
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.iconUrl));
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    //call by application context
                    getContext().startActivity(viewIntent);    //call activity context
                } catch (ActivityNotFoundException e) {
                    AdManage Exception = new AdManage();
                    if(String.valueOf(Zone).length()<1)    Zone = 0;
                    if(Adid.length()<1)    Adid = "0";
                    String sdkVersion = WebServiceDO.VERSION;
                    String modelName = DeviceInfo.getDeviceName();
                    if(modelName==null||modelName.length()<0)   modelName = "No Data";
                    String osVersionName = android.os.Build.VERSION.RELEASE;    //系統版本
                    if(osVersionName==null||osVersionName.length()<0)   osVersionName = "No Data";
                    //將廣告資訊添加至stack trace報表
                    String information = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Adid, resultDO.item.p, sdkVersion, modelName, osVersionName);
                    final CharArrayWriter cw = new CharArrayWriter();
                    final PrintWriter w = new PrintWriter(cw);
                    e.printStackTrace(w);
                    w.close();
                    String trace = String.format("%s\n%s", information, cw.toString());
                    Exception.sendException(String.valueOf(Zone), Adid, trace, "ActivityNotFoundException");
                }catch (Exception e) {
                    AdManage Exception = new AdManage();
                    if(String.valueOf(Zone).length()<1)    Zone = 0;
                    if(Adid.length()<1)    Adid = "0";
                    String sdkVersion = WebServiceDO.VERSION;
                    String modelName = DeviceInfo.getDeviceName();
                    if(modelName==null||modelName.length()<0)   modelName = "No Data";
                    String osVersionName = android.os.Build.VERSION.RELEASE;    //系統版本
                    if(osVersionName==null||osVersionName.length()<0)   osVersionName = "No Data";
                    //將廣告資訊添加至stack trace報表
                    String information = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Adid, resultDO.item.p, sdkVersion, modelName, osVersionName);
                    final CharArrayWriter cw = new CharArrayWriter();
                    final PrintWriter w = new PrintWriter(cw);
                    e.printStackTrace(w);
                    w.close();
                    String trace = String.format("%s\n%s", information, cw.toString());
                    Exception.sendException(String.valueOf(Zone), Adid, trace, "Exception");
                }
            }
        });
        return icon;
    }

    /**
     * 下載圖檔
     * @param url
     * @param view
     */
    private void downloadImage(final String url, final ImageView view) {
        // One cached thread pool is created lazily and reused for every download from this view.
        if (null == executorService)
            executorService = Executors.newCachedThreadPool();

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Network access and decoding run off the UI thread; the bitmap is applied through
                // view.post, and a null result leaves the view blank.
                final Bitmap result = loadImage(url);

                //更新UI
                if (result != null)
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(result);
                        }
                    });
            }
        });
    }

    /**
     * Returns null for an empty URL, for any exception, or when BitmapFactory cannot decode the
     * stream; an opened connection is disconnected in finally.
     */
    private static Bitmap loadImage(final String imageUrl) {
        HttpURLConnection conn = null;
        try {
            if (imageUrl.length() <= 0)
                return null;
            URL url = new URL(imageUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * nielsen监测 required param
     * @return
     */
    private String nielsenParameter(){
        // Builds the query suffix appended to matching impression URLs in getThirdPartyImp; each
        // value is a name and a value joined by a comma.
        String c7,c8,c10,c12,c14,c9,r,uoo;
        c7 = "&c7=osgrp,"+"ANDROID";
        Boolean isTablet = AdManage.isTabletDevice(this.getContext());
        // The device group is TAB or PHN depending on AdManage.isTabletDevice.
        if(isTablet)
        c8 = "&c8=devgrp,"+"TAB";
        else
            c8 = "&c8=devgrp,"+"PHN";
        //取得Android ID
        String android_id = Settings.Secure.getString(this.getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        // The Android ID is sent, with uoo=1, only when Adid is null; otherwise Adid is the device
        // id and uoo=0.
        if(this.Adid==null) {
            c9 = "&c9=devid," + android_id;
            uoo = "&uoo=1";
        }
        else {
            c9 = "&c9=devid," + this.Adid;
            uoo = "&uoo=0";
        }
        c10 = "&c10=plt,"+"MBL";
        c12 = "&c12=apv,"+WebServiceDO.VERSION;
        c14 = "&c14=osver,"+Build.VERSION.RELEASE;
        // r is the current time in whole seconds, so 12345678 ms gives 12345.
        Long tsLong = System.currentTimeMillis()/1000;
        String ts = tsLong.toString();
        r= "&r="+ts;
        // Eight parts in a fixed order, each starting with &.
        return String.format("%s%s%s%s%s%s%s%s",c7,c8,c9,c10,c12,c14,uoo,r);
    }

    /**
     * for unity & 響應追蹤 - 三方監測
     */
    private void setThirdPartyTrackUrl() {
        // The click trackers kept are the shown ad's alone.
        clickTrackUrlArray.clear();
        // Uses a new request for the third-party tracker list, with Adid as its zone id and the
        // item's p value.
        adRequest = new AdManage.AdRequest(getContext());
        adRequest.setZoneId(String.valueOf(Adid));
        adRequest.setValue_p(resultDO.item.p);
        adRequest.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(WebServiceDO.ResultDO wdo, String adid) {
            }

            @Override
            public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem wtp)
            {
                // Impression trackers fire as soon as the list arrives; click trackers are only
                // stored for later clicks.
                if(wtp!=null){
                    getThirdPartyImp(wtp);
                    getThirdPartyClick(wtp);
                }
            }

            @Override
            public void getOnRequestErrorURL(String url) {
            }
        });
        // A request is started only when thirdPartyTrack is "1" and the tracker URL is non-empty.
        if(resultDO.item.thirdPartyTrack.equals("1"))
        {
            String tUrl = resultDO.item.thirdPartyTrackUrl;
            if (tUrl.length() == 0 || tUrl.length() < 1) {
            } else {
                adRequest.webserviceConnect(tUrl, 2);
            }
        }
    }

    /**
     * ThirdParty Impression Track - 三方imp監測
     * @param parseResult
     */
    private void getThirdPartyImp(WebServiceDO.thirdPartyItem parseResult){
        if(parseResult!=null)
            if(parseResult.getImp().size()<1||parseResult.getImp()==null)
            {}
            else {
                // Each non-empty impression URL is sent once. A URL containing the measurement
                // domain searched for below gets the parameter suffix only when the part before
                // that domain is exactly one of the two https prefixes; with any other prefix
                // sendTrack stays empty and nothing is sent. URLs without that domain are sent
                // unchanged.
                for (int i = 0; i < parseResult.getImp().size(); i++) {
                        if (parseResult.getImp().get(i).length() == 0 || parseResult.getImp().get(i).length() < 1) {
                        } else {
                            String url = parseResult.getImp().get(i);
                            String sendTrack = "";
                            //override for mobile use
                            int  searchBeginIndex = url.indexOf(".imrworldwide.com");
                            if(searchBeginIndex!=-1)
                            {
                                if(url.substring(0,searchBeginIndex).equals("https://secure-cert"))
                                {
                                    sendTrack = url + nielsenParameter();
                                }
                                else  if(url.substring(0,searchBeginIndex).equals("https://secure-gl"))
                                {
                                    sendTrack = url + nielsenParameter();
                                }
                            }
                            else {
                                sendTrack = url;
                            }
                            if (sendTrack.length() == 0 || sendTrack.length() < 1) {
                            } else {
                                onTrackUrl(sendTrack);
                            }

                        }
                    }
            }
    }

    /**
     * ThirdParty Click Monitor - 三方Click
     * @param parseResult
     */
    private void getThirdPartyClick(WebServiceDO.thirdPartyItem parseResult){
        if(parseResult!=null)
            if(parseResult.getClick().size()<1||parseResult.getClick()==null)
            {}
            else{
                // Non-empty click URLs are appended in response order, and duplicates are kept.
                for(int i=0; i <parseResult.getClick().size(); i++)
                {
                    if(parseResult.getClick().get(i).length()==0||parseResult.getClick().get(i).length()<1)
                    {}
                    else{
                        String url = parseResult.getClick().get(i);
                        clickTrackUrlArray.add(url);
                    }
                }
            }
    }

    /**
     * ThirdParty Click Monitor - 執行三方Click
     */
    private void setThirdPatryClickTrackUrl(){
        if(clickTrackUrlArray!=null||clickTrackUrlArray.size()>0)
        {
            // Every stored URL is sent on every ad click, so repeated clicks send all trackers
            // again.
            for(int i=0;i<clickTrackUrlArray.size();i++)
            {
                if(clickTrackUrlArray.get(i).length()==0||clickTrackUrlArray.get(i).length()<1) {}
                else
                {
                    onTrackUrl(clickTrackUrlArray.get(i));
                }
            }
        }
    }

    /**
     * 清除廣告顯示
     */
    public void releaseAd() {
        if (null != this) {
            // Removes the ad views and drops the request reference; resultDO, Adid and the thread
            // pool are left as they are.
            removeAllViews();
        }
        if (null != adRequest) {
            adRequest = null;
        }
    }
}
