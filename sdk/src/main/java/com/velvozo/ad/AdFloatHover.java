/*
 * Shows a full-width floating HTML ad inside a RelativeLayout. getAd() asks AdManage for an ad for
 * a zone id. setAd() keeps the result in rdo and only reports success or failure to the listener.
 * show() then builds a WebView from the ad's script and adds it with a close button and an
 * optional icon. Once shown, the WebView's vertical scroll follows a ScrollView or ListView given
 * to setScrollview(), and impression, view and third-party tracking URLs are sent through
 * onTrackurl(). Callers set the listener before getAd(), call setScrollview() before show(), and
 * call show() only after onSuccessToAdFloatHover.
 */
package com.velvozo.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.velvozo.ad.Listener.AdFloatHoverListener;
import com.velvozo.ad.Listener.AdManageListener;
import com.google.android.gms.common.util.ArrayUtils;

import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdFloatHover extends RelativeLayout {

  /**
   * bannerLayoutWidth and bannerLayoutHeight are set in setBannerAd and size the close button and
   * icon. BannerId is the zone id sent with every request. The three temp fields carry
   * getListScrollY's running state between scroll callbacks.
   */
  private int bannerLayoutWidth, BannerId, bannerLayoutHeight, actionBarHeight, tempfirstVisiblePosition, tempresult, tempViewH;
  /**
   * Holds "0" until the ad load callback supplies an id; it goes into every tracking URL and
   * exception report.
   */
  private String Andid = "0";
  private final String webUserAgentCF = "VelvoZo SDK Dev";
  private ScrollView userScrollview;
  private ListView userListview;
  /**
   * Read when show() builds the WebView, so it must be set before show() to turn on web contents
   * debugging; it also gates showLog().
   */
  public boolean outputDebugInfo;
  private float density;
  /**
   * Created on the first icon download and reused for later downloads.
   */
  private ExecutorService executorService = null;
  /**
   * The only banner types this view accepts; setAd, show and the click handler all test
   * rdo.item.bannerType against it.
   */
  private final int[] typeList = {3, 42};
  /**
   * Filled from the third-party response and replayed on every ad click; setThirdPartyTrackUrl
   * clears it each time an ad is shown.
   */
  private ArrayList<String> clickTrackUrlArray = new ArrayList<>();
  /**
   * Set by setAd; show(), the click handler and all tracking read rdo.item, so none of them can
   * run before a load has returned a result.
   */
  private WebServiceDO.ResultDO rdo;
  private AdFloatHoverListener mfloatHoverListener;

  public AdFloatHover(Context context) {
    super(context);
  }
  public AdFloatHover(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public AdFloatHover(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
  }

  /**
   * Each call clears whatever ad is on screen (requestAd removes all child views) and starts a new
   * request for this zone.
   */
  public void getAd(int bannerId) {
    this.BannerId = bannerId;
    requestAd();
  }

  /**
   * The request is asynchronous: results come back through the AdManageListener, which stores the
   * ad id and hands the parsed result to setAd, or reports an error.
   */
  private void requestAd() {
    this.removeAllViews();

    AdManage.AdRequest adRequest = new AdManage.AdRequest(getContext());
    adRequest.setZoneId(String.valueOf(BannerId));
    adRequest.setOnAdManageLoaded(new AdManageListener() {
      @Override
      public void getJsonObj(WebServiceDO.ResultDO wdo, String adid) {
        Andid = adid;
        setAd(wdo);
      }
      @Override
      public void getOnRequestErrorURL(String url) {
        // A non-empty error URL is sent as a type-5 track, which appends zone, ad id, app, SDK and
        // OS parameters before sending.
        if (!"".equals(url)) {
          setFeebackTrack(5, url);//抓不到廣告，上傳錯誤URL
        }
        if (mfloatHoverListener != null) {
          mfloatHoverListener.onFailToAdFloatHover();
        }
      }
      @Override
      public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem wtp) {
      }
    });

    adRequest.execute();
  }

  /**
   * Only decides success or failure and keeps the result; nothing is added to the layout until
   * show() is called. A null result, a result of "0", or a banner type outside typeList all end in
   * onFailToAdFloatHover.
   */
  private void setAd(WebServiceDO.ResultDO parseResult) {
    if (parseResult != null) {
      if(outputDebugInfo) {
        showLog("requestAd result >>> " + AdManage.AdRequest.jsonValue);
      }
      rdo = parseResult;

      if ("0".equals(rdo.result)) {
        showLog("setAd_rdo.result is zero,because is no Ad resource!");
        if (mfloatHoverListener != null) {
          mfloatHoverListener.onFailToAdFloatHover();
        }
      } else {
        int bannerType = rdo.item.bannerType;
        if (ArrayUtils.contains(typeList, bannerType)) {
          if (mfloatHoverListener != null) {
            mfloatHoverListener.onSuccessToAdFloatHover();
          }
        } else {
          if (mfloatHoverListener != null) {
            mfloatHoverListener.onFailToAdFloatHover();
          }
        }
      }
    } else {
      if (mfloatHoverListener != null) {
        mfloatHoverListener.onFailToAdFloatHover();
      }
    }
  }

  /**
   * For any banner type outside typeList adView stays null, and setBannerAd then does nothing, so
   * no view and no tracking happen.
   */
  public void show() {
    View adView = null;

    if (ArrayUtils.contains(typeList, rdo.item.bannerType)) {
      adView = buildTypeWebView(rdo.item);
    }

    setBannerAd(adView);
  }

  /**
   * A ScrollView argument leaves any earlier ListView set, but setScrollviewMove checks the
   * ScrollView first, so it wins. Any other view, or null, clears both, and scroll following is
   * then off.
   */
  public void setScrollview(View v){
    if(v instanceof ScrollView){
      userScrollview = (ScrollView)v;
    }else if(v instanceof ListView){
      userListview = (ListView)v;
    }else{
      userScrollview = null;
      userListview = null;
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private View buildTypeWebView(final WebServiceDO.ItemDO Item) {

    // init ad view
    final WebView wv = new WebView(getContext());
    // The fixed id lets the close button and icon align to the WebView through RelativeLayout
    // rules that reference adView.getId().
    wv.setId(1);
    wv.setBackgroundColor(Color.TRANSPARENT);
    wv.setVerticalScrollBarEnabled(false);
    wv.setHorizontalScrollBarEnabled(false);
    wv.getSettings().setJavaScriptEnabled(true);
    wv.getSettings().setDomStorageEnabled(true);
    wv.getSettings().setDisplayZoomControls(false);
    wv.clearCache(true);

    //Debug html
    if (outputDebugInfo) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    
    //default browser ScrollView, not wrap content
    wv.getSettings().setUseWideViewPort(true);  
    wv.getSettings().setLoadWithOverviewMode(true);

    // The suffix "/VelvoZo SDK Dev" is appended to the platform's default user agent string.
    wv.getSettings().setUserAgentString(wv.getSettings().getUserAgentString() + "/" + webUserAgentCF);
    String startTag = "<html>";
    String head = "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />" +
            "  <style> body{ padding: 0; margin: 0; }" +
            "  </style></head><body><script>";
    // bannerImage is placed between script tags, so the ad content runs as JavaScript inside an
    // otherwise empty page with zero body margin.
    String htmlText = Item.bannerImage;
    String closedTag = "</script></body></html>";
    String changeFontHtml = startTag + head + htmlText + closedTag;

    wv.loadDataWithBaseURL(null, changeFontHtml, "text/html;charset=utf-8", "UTF-8", null);

    // Every navigation the page attempts is intercepted. When clickMarco is "0" the URL the page
    // asked for is opened; otherwise the fixed bannerUrl is opened. Returning true stops the
    // WebView from loading either itself.
    wv.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (ArrayUtils.contains(typeList, rdo.item.bannerType)) {
          if (rdo.item.clickMarco.equals("0")) {
            onClickAd(url);
          }else{
            onClickAd(Item.bannerUrl);
          }
        }

        return true;
      }
    });

    return wv;
  }

  @SuppressLint("ResourceType")
  private void setBannerAd(View adBanner) {
    if (adBanner != null) {
      //屏幕尺寸
      DisplayMetrics metrics = new DisplayMetrics();
      ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
      density = metrics.density;

      actionBarHeight = 0;
      // The navigation bar height is added only when the resource exists and
      // checkDeviceHasNavigationBar says the bar is shown; otherwise it stays 0.
      int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
      if (resourceId > 0) {
        if (checkDeviceHasNavigationBar(getContext())) {
          actionBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
      }


      //banner的大小
      bannerLayoutWidth = metrics.widthPixels;
      // Example: heightPixels 1920 with a 126 px navigation bar gives (1920 + 126) * 0.3 = 613.8,
      // truncated to 613 px.
      bannerLayoutHeight  = (int) ((metrics.heightPixels + actionBarHeight) * 0.3);
      RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);

      this.addView(adBanner, rl);
      // The close button and icon are added after the ad so that RelativeLayout draws them above
      // it.
      this.bringToFront();

      setCloseButton(adBanner);
      setIcon(adBanner);

      // webview scroll move
      setScrollviewMove((WebView)adBanner);

      setFeebackTrack(1,rdo.item.impTarck);//廣告imp上傳(1.正常imp 2.DMPimp)
      setFeebackTrack(2, "");//DMPimp
      velvozoDMP_URL(1); //後台報表map

      setFeebackTrack(6, "");//hinet pixel上傳

      setActiveViewLog();//Active View

      setThirdPartyTrackUrl();//第三方監測codeimp
    }
  }

  /**
   * Starts from the platform's config_showNavigationBar boolean. The qemu.hw.mainkeys system
   * property, read by reflection, then overrides it: "1" means no bar and "0" means a bar. Any
   * other value, or any reflection failure, keeps the config value.
   */
  public static boolean checkDeviceHasNavigationBar(Context context) {
    boolean hasNavigationBar = false;
    Resources rs = context.getResources();
    int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
    if (id > 0) {
      hasNavigationBar = rs.getBoolean(id);
    }
    try {
      Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
      Method m = systemPropertiesClass.getMethod("get", String.class);
      String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
      if ("1".equals(navBarOverride)) {
        hasNavigationBar = false;
      } else if ("0".equals(navBarOverride)) {
        hasNavigationBar = true;
      }
    } catch (Exception e) {

    }
    return hasNavigationBar;
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context. Click tracking and
   * onClickToAAdFloatHover run only after startActivity returns. If it throws, no click is counted
   * and a report is sent instead.
   */
  private void onClickAd(String url) {

    try {

      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);

      setFeebackTrack(3, "");//dmp click上傳
      velvozoDMP_URL(2);//後台報表map
      setThirdPatryClickTrackUrl();//第三方監測click廣告
      if(mfloatHoverListener!=null){
        mfloatHoverListener.onClickToAAdFloatHover();
      }
    } catch (android.content.ActivityNotFoundException e) {
      // exception

      AdManage adManage = new AdManage();

      if (String.valueOf(BannerId).length() < 1) {
        BannerId = 0;
      }

      if (Andid.length() < 1) {
        Andid = "0";
      }

      String sdkVer = WebServiceDO.VERSION;

      String deviceModel = DeviceInfo.getDeviceName();
      if (deviceModel == null || deviceModel.length() < 0) {
        deviceModel = "No Data";
      }

      String osVer = Build.VERSION.RELEASE;
      if (osVer == null || osVer.length() < 0) {
        osVer = "No Data";
      }

      // The report header lists ad id, P value, SDK version, device and OS, one per line, then a
      // separator line. The stack trace captured below follows it.
      String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, sdkVer, deviceModel, osVer);

      CharArrayWriter cw = new CharArrayWriter();
      PrintWriter w = new PrintWriter(cw);
      e.printStackTrace(w);
      w.close();
      String exceptionText = String.format("%s\n%s", combination, cw.toString());

      // ActivityNotFoundException is caught first because it is the narrower type; the last
      // argument labels which catch produced the report.
      adManage.sendException(String.valueOf(BannerId), Andid, exceptionText, "ActivityNotFoundException");
    } catch (Exception e) {
      // exception

      AdManage adManage = new AdManage();

      if (String.valueOf(BannerId).length() < 1) {
        BannerId = 0;
      }

      if (Andid.length() < 1) {
        Andid = "0";
      }

      String sdkVer = WebServiceDO.VERSION;

      String deviceModel = DeviceInfo.getDeviceName();
      if (deviceModel == null || deviceModel.length() < 0) {
        deviceModel = "No Data";
      }

      String osVer = Build.VERSION.RELEASE;
      if (osVer == null || osVer.length() < 0) {
        osVer = "No Data";
      }

      String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, sdkVer, deviceModel, osVer);

      CharArrayWriter cw = new CharArrayWriter();
      PrintWriter w = new PrintWriter(cw);
      e.printStackTrace(w);
      w.close();
      String exceptionText = String.format("%s\n%s", combination, cw.toString());

      adManage.sendException(String.valueOf(BannerId), Andid, exceptionText, "Exception");
    }
  }

  /**
   * The button is a square 10% of the banner width on each side (1080 px wide gives 108 px),
   * pinned to the ad's top-right corner. Tapping it removes the ad, the button and the icon, then
   * notifies onCloseToAdFloatHover.
   */
  private void setCloseButton(View ad) {
    RelativeLayout.LayoutParams rllpCancel = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.1),
    (int) (bannerLayoutWidth * 0.1));
    rllpCancel.addRule(RelativeLayout.ALIGN_RIGHT, ad.getId());
    rllpCancel.addRule(RelativeLayout.ALIGN_TOP, ad.getId());
    ImageView ivCancel = new ImageView(getContext());
    loadBitmapFromSrc(ivCancel, AdImage.dialogClose());
    addView(ivCancel, rllpCancel);
    ivCancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        removeAllViews();
        if(mfloatHoverListener!=null){
          mfloatHoverListener.onCloseToAdFloatHover();
        }
      }
    });
  }

  /**
   * The icon is a square 6% of the banner width (1080 px gives 64 px after truncation), pinned to
   * the ad's bottom-right corner; nothing is added when getFactoryIcon returns null.
   */
  private void setIcon(View adView){
    View vIcon = getFactoryIcon(rdo.item);
    if (vIcon != null) {
      int iconSize = (int) (bannerLayoutWidth * 0.06);
      RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams(iconSize, iconSize);
      rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adView.getId());
      rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adView.getId());
      addView(vIcon, rllpIcon);
    }
  }

  /**
   * Returns null when item.icon is null. With iconDisplay "1", an empty icon string shows the
   * built-in logo and any other string is downloaded in the background. With any other iconDisplay
   * the ImageView has no image but still opens iconUrl when tapped.
   */
  private View getFactoryIcon(final WebServiceDO.ItemDO item) {
    ImageView icon = null;

    if (null != item.icon && null != getContext()) {
      icon = new ImageView(getContext());
      if (item.iconDisplay.equals("1")) {
        if (item.icon.equals("")) {
          icon.setImageBitmap(AdImage.mfLogo());
        } else {
          downloadImage(item.icon, icon);
        }
      }

      icon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.iconUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

          } catch (android.content.ActivityNotFoundException e) {
            //exception

            AdManage adManage = new AdManage();

            // Failure handling matches onClickAd: a header plus stack trace is sent through
            // AdManage.sendException, labelled by exception type.
            if (String.valueOf(BannerId).length() < 1) {
              BannerId = 0;
            }

            if (Andid.length() < 1) {
              Andid = "0";
            }

            String sdkVer = WebServiceDO.VERSION;

            String deviceModel = DeviceInfo.getDeviceName();
            if (deviceModel == null || deviceModel.length() < 0) {
              deviceModel = "No Data";
            }

            String osVer = Build.VERSION.RELEASE;
            if (osVer == null || osVer.length() < 0) {
              osVer = "No Data";
            }

            String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, sdkVer, deviceModel, osVer);

            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter(cw);
            e.printStackTrace(w);
            w.close();
            String exceptionText = String.format("%s\n%s", combination, cw.toString());

            adManage.sendException(String.valueOf(BannerId), Andid, exceptionText, "ActivityNotFoundException");
          } catch(Exception e){
            //exception

            AdManage adManage = new AdManage();

            if (String.valueOf(BannerId).length() < 1) {
              BannerId = 0;
            }

            if (Andid.length() < 1) {
              Andid = "0";
            }

            String sdkVer = WebServiceDO.VERSION;

            String deviceModel = DeviceInfo.getDeviceName();
            if (deviceModel == null || deviceModel.length() < 0) {
              deviceModel = "No Data";
            }

            String osVer = Build.VERSION.RELEASE;
            if (osVer == null || osVer.length() < 0) {
              osVer = "No Data";
            }

            String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, sdkVer, deviceModel, osVer);

            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter(cw);
            e.printStackTrace(w);
            w.close();
            String exceptionText = String.format("%s\n%s", combination, cw.toString());

            adManage.sendException(String.valueOf(BannerId), Andid, exceptionText, "Exception");
          }
        }
      });
    }

    return icon;
  }

  /**
   * The blocking download runs on the pool thread. view.post() moves setImageBitmap back to the UI
   * thread, which owns the ImageView. A null bitmap leaves the view unchanged.
   */
  private void downloadImage(final String url, final ImageView view) {
    if (null == executorService) {
      executorService = Executors.newCachedThreadPool();
    }

    executorService.submit(new Runnable() {
      public void run() {
        final Bitmap result = loadImage(url);
        if (result != null) {
          view.post(new Runnable() {
            public void run() {
              view.setImageBitmap(result);
            }
          });
        }
      }
    });
  }

  /**
   * Returns null for an empty URL and for any failure, including a null url, whose
   * NullPointerException falls into the catch. The connection is always disconnected in finally,
   * after the stream has been decoded.
   */
  private static Bitmap loadImage(String url) {
    URL imgUrl;
    HttpURLConnection connection = null;
    try {
      if (url.length() <= 0) {
        return null;
      }

      imgUrl = new URL(url);
      connection = (HttpURLConnection) imgUrl.openConnection();
      connection.setDoInput(true);
      connection.connect();
      InputStream is = connection.getInputStream();
      return BitmapFactory.decodeStream(is);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private void loadBitmapFromSrc(ImageView iv, Bitmap imageCode) {
    iv.setImageBitmap(imageCode);
  }

  /**
   * Mirrors the user's scroll offset onto the WebView so the ad content scrolls along with the
   * page. From Android M the single-listener setters are used, which replace a listener the app
   * had set on that view; older versions add a ViewTreeObserver listener instead.
   */
  private void setScrollviewMove(final WebView adView){
    if(null!=userScrollview){
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        userScrollview.setOnScrollChangeListener(new View.OnScrollChangeListener() {
          @Override
          public void onScrollChange(View view,int scrollX, final int scrollY, int oldScrollX, int oldScrollY) {
            adView.scrollTo(0, userScrollview.getScrollY());

            // For banner type 42 the offset wraps every density * 2000 px. Example: density 3
            // gives a 6000 px period, and scrollY 7500 scrolls the ad to 7500 % 6000 = 1500,
            // replacing the plain scrollTo just above.
            if(userScrollview.getScrollY() > density * 2000 && rdo.item.bannerType == 42){
              adView.scrollTo(0, userScrollview.getScrollY() % (int)(density * 2000));
            }
          }
        });
      }else{
        userScrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
          @Override
          public void onScrollChanged() {
            adView.scrollTo(0, userScrollview.getScrollY());
          }
        });
      }
    }else if(null != userListview){
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        userListview.setOnScrollListener(new AbsListView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(AbsListView absListView, int scrollState) {

          }

          @Override
          public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            adView.scrollTo(0, getListScrollY(userListview));
          }
        });
      } else {
        userListview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
          @Override
          public void onScrollChanged() {
            adView.scrollTo(0, getListScrollY(userListview));
          }
        });
      }
    }else{
      showLog("Can't use setScrollview function.");
    }
  }

  /**
   * ListView exposes no total scroll offset, so this keeps a running sum of row heights in
   * tempresult and adds how far the first child has scrolled out of view. A change of first
   * position moves the sum by one row height. Example: 100 px rows, position 0 with top -40
   * records tempViewH 100 and returns 40; the next call at position 1 with top -10 adds 100 and
   * returns 110.
   */
  private int getListScrollY(ListView v) {
    if (v.getChildAt(0) == null) {
      return 0;
    }

    int firstVisiblePosition = v.getFirstVisiblePosition();
    int top = v.getChildAt(0).getTop();

    if (firstVisiblePosition > tempfirstVisiblePosition) {
      tempfirstVisiblePosition = firstVisiblePosition;
      tempresult = tempresult + tempViewH;
    } else if (firstVisiblePosition < tempfirstVisiblePosition) {
      tempfirstVisiblePosition = firstVisiblePosition;
      // Scrolling up subtracts the height of the row that has just become first, while scrolling
      // down adds tempViewH, the height recorded for the row that left.
      tempresult = tempresult - v.getChildAt(0).getHeight();
    } else {
      tempViewH = v.getChildAt(0).getHeight();
    }

    return -top + tempresult;
  }

  /**
   * An empty URL is skipped; otherwise the feedback request is tagged with the current ad id and
   * zone before it is sent.
   */
  private void onTrackurl(String url) {
    AdManage.feebackURL feeback = new AdManage.feebackURL();
    feeback.setAdid(Andid);
    feeback.setZoneId(String.valueOf(BannerId));
    if(url.length() != 0 && url.length() >= 1){
      feeback.execute(url);
    }
  }

  /**
   * The type chooses how the URL is built. Type 1 appends "&d=2" to the given URL. Types 2, 3 and
   * 4 ignore the argument and build fixed-host URLs from rdo.item.p and device data. Type 5
   * appends zone, ad id, app, SDK and OS parameters. Type 6 builds a host from
   * AdManage.setCHTHashid36(Andid). Any other type sends the argument unchanged.
   */
  private void setFeebackTrack(int type,String url){
    DeviceInfo deviceInfo = new DeviceInfo();
    String strOSVersion = Build.VERSION.RELEASE;
    String strBrand = Build.BRAND;
    try {
      if(type == 1){
        url += "&d=2";
      }else if(type == 2){
        // MessageFormat fills the placeholders in order. Colons in p become commas, and location
        // is always sent as "0,0" here.
        url = (MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                rdo.item.p.replace(":", ","),Andid,"0,0",strBrand,strOSVersion,deviceInfo.getNetWork(getContext()),deviceInfo.getConnectionPara(getContext()).strTcn));
      }else if(type == 3){
        url = (MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                rdo.item.p.replace(":", ","),Andid,"0,0",strBrand,strOSVersion,deviceInfo.getNetWork(getContext()),deviceInfo.getConnectionPara(getContext()).strTcn));
      }else if(type == 4){
        url = (MessageFormat.format("https://ad.holmesmind.com/adserver/av?p={0}&type=1",rdo.item.p));
      }else if(type == 5){
        url += "&z="+BannerId+"&anid="+Andid+"&"+deviceInfo.getConnectionPara(getContext()).appID+"&sdk="+WebServiceDO.VERSION+"&"+deviceInfo.getConnectionPara(getContext()).osVer;
      }else if(type == 6){
        url = (MessageFormat.format("https://{0}.t.ssp.hinet.net/pixel?bd={1}&t={2}",AdManage.setCHTHashid36(Andid),Andid,"cfapp"));
      }
      onTrackurl(url);
     } catch (NullPointerException e) {
            String exception = "NullPointerException";
            int line_Number = 2;
            String errorURL = MessageFormat.format("https://t.holmesmind.com/e?p={0}&errorType={1}","0","7");
            errorURL += "&lineNum="+line_Number+"&exception="+exception;
            setFeebackTrack(5, errorURL);
        }
    showLog("FeebackTrack_Type(" + type +")");
  }

  /**
   * Type 1 sends the query as an impression and every other value sends it as a click; both share
   * the same parameters.
   */
  private void velvozoDMP_URL(int type) {
    DeviceInfo di = new DeviceInfo();

    String dmpType = "&DMP_TYPE=APP";
    String pInfo = "&p=" + rdo.item.p.replace(":", ",");
    String adid = "&adid=" + Andid;

    String gl = "&gl=";
    String lat = di.getConnectionPara(getContext()).lat;
    String lng = di.getConnectionPara(getContext()).lng;
    if(lat != null && lng != null){
      // Each coordinate must be at least 5 characters long; substring(4) drops its first four
      // characters, so "abcd1234" becomes "1234". Any null or shorter value falls back to "0,0".
      if(di.getConnectionPara(getContext()).lat.length() >= 5 && di.getConnectionPara(getContext()).lng.length() >= 5){ // avoid null && avoid less than 5
        gl += di.getConnectionPara(getContext()).lat.substring(4) + "," + di.getConnectionPara(getContext()).lng.substring(4);
      }else{
        gl = gl + "0,0";
      }

    }else{
      gl = gl + "0,0";
    }

    String os = "&os=Android";
    String appid = "&" + di.getConnectionPara(getContext()).appID;
    String sdk = "&sdk=3.9.1";
    String brand = "&brand=" + Build.BRAND;
    String release = "&release=" + Build.VERSION.RELEASE;
    String nt = "&nt=" + di.getNetWork(getContext());
    String tcn = "&" + di.getConnectionPara(getContext()).strTcn;

    String combination = String.format("%s%s%s%s%s%s%s%s%s%s%s", dmpType, pInfo, adid, gl, os, appid, sdk, brand, release, nt, tcn);
    if(type==1){
      String impUrl = "https://cft.holmesmind.com/dmp/sdk?track_type=imp" + combination;
      onTrackurl(impUrl);
    }else{
      String clickUrl = "https://cft.holmesmind.com/dmp/sdk?track_type=click" + combination;
      onTrackurl(clickUrl);
    }

  }

  /**
   * Visibility is checked only once, now. If the view is shown, a single type-4 track fires 1000
   * ms later on this thread's Looper, whatever the view's state is by then.
   */
  private void setActiveViewLog(){
    final Handler handler1 = new Handler();
    final Runnable runnable = new Runnable() {
      public void run() {
        showLog("ActiveView sent");
        setFeebackTrack(4,"");
      }
    };

    if(this.getVisibility()==VISIBLE&&this.isShown()){
      handler1.postDelayed(runnable, 1000);
    }else{
      handler1.removeCallbacks(runnable);
    }
  }

  /**
   * Builds the extra query string appended to matching impression URLs. The device id is
   * ANDROID_ID with uoo=1 when Andid is null, otherwise Andid with uoo=0. r is the current time in
   * whole seconds, so 12345678 ms gives r=12345.
   */
  private String nielsenParameter() {
    String c7 = "&c7=osgrp,ANDROID";

    String c8;
    Boolean isTablet = AdManage.isTabletDevice(getContext());
    if(isTablet == true){
      c8 = "&c8=devgrp,TAB";
    }else{
      c8 = "&c8=devgrp,PHN";
    }

    String android_id = Settings.Secure.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

    String c9,uoo;
    if (Andid == null) {
      c9 = "&c9=devid," +android_id;
      uoo = "&uoo=1";
    } else {
      c9 = "&c9=devid," +Andid;
      uoo = "&uoo=0";
    }

    String c10 = "&c10=plt,MBL";
    String c12 = "&c12=apv,3.9.1";
    String c14 = "&c14=osver,"+Build.VERSION.RELEASE;

    Long tsLong = System.currentTimeMillis()/1000;
    String ts = tsLong.toString();
    String r = "&r="+ts;

    return String.format("%s%s%s%s%s%s%s%s",c7,c8,c9,c10,c12,c14,uoo,r);
  }

  /**
   * Sends a second request for this zone and p value, only when thirdPartyTrack is "1" and a URL
   * is present. Its response arrives through getThirdPartyJsonObj: impression URLs fire at once,
   * and click URLs are stored for onClickAd.
   */
  private void setThirdPartyTrackUrl(){
    // The click trackers kept are the shown ad's alone.
    clickTrackUrlArray.clear();
    AdManage.AdRequest adRequest = new AdManage.AdRequest(getContext());
    adRequest.setZoneId(String.valueOf(BannerId));
    adRequest.setValue_p(rdo.item.p);

    adRequest.setOnAdManageLoaded(new AdManageListener() {
      @Override
      public void getJsonObj(WebServiceDO.ResultDO wdo, String adid) {

      }

      @Override
      public void getOnRequestErrorURL(String url) {

      }

      @Override
      public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem wtp) {
        if(wtp != null){
          getThirdPartyImp(wtp);
          getThirdPartyClick(wtp);
        }
      }
    });

    if(rdo.item.thirdPartyTrack.equals("1")){
      String tUrl = rdo.item.thirdPartyTrackUrl;
      if(tUrl.length() != 0 && tUrl.length() >= 1){
        adRequest.webserviceConnect(tUrl, 2);
      }
    }
  }

  /**
   * URLs containing the searched host suffix get nielsenParameter() appended only when the text
   * before the suffix is exactly one of the two accepted prefixes. A URL with the suffix and any
   * other prefix leaves sendTrack empty and is not sent. URLs without the suffix are sent
   * unchanged.
   */
  private void getThirdPartyImp(WebServiceDO.thirdPartyItem parseResult){
    if(parseResult != null){
      if(parseResult.getImp().size() >= 1 && parseResult.getImp() != null){
        for(int i = 0;i<parseResult.getImp().size();i++){
          if(parseResult.getImp().get(i).length() != 0 && parseResult.getImp().get(i).length() >= 1){
            String url = parseResult.getImp().get(i);
            String sendTrack = "";

            int searchBeginIndex = url.indexOf(".imrworldwide.com");
            if(searchBeginIndex != -1){
              if(url.substring(0, searchBeginIndex).equals("https://secure-cert")){
                sendTrack = url + nielsenParameter();
              }else if(url.substring(0, searchBeginIndex).equals("https://secure-gl")){
                sendTrack = url + nielsenParameter();
              }
            }else{
              sendTrack = url;
            }

            if(sendTrack.length() != 0 && sendTrack.length() >= 1){
              onTrackurl(sendTrack);
            }
          }
        }
      }
    }
  }

  /**
   * Appends each non-empty click URL in response order; duplicates are kept, and each one fires on
   * every click.
   */
  private void getThirdPartyClick(WebServiceDO.thirdPartyItem parseResult){
    if(parseResult != null){
      if(parseResult.getClick().size() >= 1 && parseResult.getClick() != null){
        for(int i = 0;i<parseResult.getClick().size();i++) {
          if (parseResult.getClick().get(i).length() != 0 && parseResult.getClick().get(i).length() >= 1) {
            String url = parseResult.getClick().get(i);
            clickTrackUrlArray.add(url);
          }
        }
      }
    }
  }

  /**
   * The list is not cleared after sending, so each click on the same ad fires every stored URL
   * again.
   */
  private void setThirdPatryClickTrackUrl(){
    if(clickTrackUrlArray != null || clickTrackUrlArray.size() > 0){
      for(int i = 0;i<clickTrackUrlArray.size();i++){
        if(clickTrackUrlArray.get(i).length() != 0 && clickTrackUrlArray.get(i).length() >= 1){
          onTrackurl(clickTrackUrlArray.get(i));
        }
      }
    }
  }

  /**
   * Only detaches the child views; rdo and the stored click trackers stay, so a later show()
   * rebuilds the same ad and fires its impressions again.
   */
  public void releaseAd() {
    removeAllViews();
  }

  /**
   * Every callback checks for null, so leaving this unset just means results go unreported.
   */
  public void setOnAdFloatHoverListener(AdFloatHoverListener adFloatHoverListener){
    this.mfloatHoverListener = adFloatHoverListener;
  }

  /**
   * Writes to logcat only when outputDebugInfo is true, under a single fixed tag.
   */
  private void showLog(String msg) {
    if (outputDebugInfo == true) {
      Log.d("VelvoZo-Log", "******* AdFloatHover-Debug ****** >>> " + msg);
    }
  }

}
