/*
 * Plays a VAST pre-roll ad inside this RelativeLayout through the IMA SDK, muting the music stream
 * while it runs and reporting views and clicks over HTTP. The host calls setAdPlay to start the
 * advertising-ID lookup and create the AdsLoader, and setAdTagUrl to fetch the VAST XML on a
 * background task. getP then parses the Impression URLs on a second task, sets P and hands the
 * same XML to requestAds, so setAdPlay must have run before that chain finishes. The loaded
 * AdsManager reports back through onAdEvent and onAdError, which drive muting, the mute button,
 * the feedback calls and the PreRollViewLinstener callbacks. The parser flags, impList, P,
 * strAndid and the volume flags are fields shared by the tasks' main-thread callbacks and the
 * event handlers.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.velvozo.ad.Listener.PreRollViewLinstener;
import com.velvozo.ad.Listener.VolumeCOListener;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance listens to both the AdsLoader and the AdsManager, so errors from either stage reach
 * the same onAdError.
 */
public class PreRollAdView extends RelativeLayout implements
        AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    private AsyncTask xmlTask;
    private static final String TAG = "CFPreRoll";
    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private String adUrlResponse;
    private String adTagUrl;
    // LOGTAG: Value for Android Log tool
    private static String LOGTAG = "ImaMessage";
    private PreRollViewLinstener mPreRollListener;
    /**
     * Starts true, so onVisibilityChanged calls resume only after a PAUSED or
     * CONTENT_RESUME_REQUESTED event has cleared it.
     */
    private boolean mIsAdDisplayed = true;
    private VolumeContentObserver mSettingsContentObserver;

    // 建立一個imageButton
    private ImageButton imageBtn;

    /**
     * Holds the trimmed Impression texts. It is filled on getP's background thread and read in its
     * onPostExecute; entries from earlier getP calls stay in it, so index 0 is the first
     * Impression ever parsed.
     */
    private List impList;
    /**
     * Set to the tail of the first Impression URL, or to "FailAd" when there is none. The feedback
     * URLs send it in their info parameter.
     */
    private String P;

    AudioManager mAudioManager;
    // 判斷有無開啟一連串XML標籤
    boolean tagStart = false;
    // xml的標籤名稱
    String xml_tag = "";
    // 判斷是否為impression標籤內的字串
    boolean inTargetImpression = false;
    private String strAndid;
    /**
     * Records whether this view last unmuted (true) or muted (false) the music stream; setMute
     * toggles on it. It starts false.
     */
    boolean isOpenVolume;
    Bitmap sMuteBitmap;
    Bitmap sUnMuteBitmap;
    /**
     * Defaults to true in init. It gates muting on LOADED, the button on STARTED and unmuting on
     * content resume, and is cleared once the content resumes.
     */
    boolean isUseMute;
    /**
     * Last volume the observer callback reported. It starts at 0, so the button shows the mute
     * icon until a report arrives.
     */
    int currentVolume;

    public PreRollAdView(Context context) {
        super(context);
        init(context);
    }

    public PreRollAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Shared by both constructors so inflated and code-built views get the same button, audio
     * manager, list and observer.
     */
    public void init(Context context) {
        isUseMute = true;
        imageBtn = new ImageButton(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        impList = new ArrayList();
        // Only created here; it is registered and unregistered by the attach and detach callbacks.
        mSettingsContentObserver = new VolumeContentObserver(context, new Handler());
    }

    // The observer is registered on the application context while this view is attached.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().getApplicationContext().getContentResolver()
                .registerContentObserver(
                        Settings.System.CONTENT_URI, true,
                        mSettingsContentObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters the same instance registered on attach, so no observer outlives the view's
        // time in a window.
        getContext().getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        super.onDetachedFromWindow();
    }

    public void setAdTagUrl(String zoneID) {

        // The zone ID is appended as given, with no encoding.
        adTagUrl = "https://vast.adserver.example/adserver/vast.xml?z=" + zoneID;

        // First step of the load chain: the fetched XML goes to getP, which ends in requestAds.
        xmlTask = new getPreRollXML().execute(adTagUrl);

    }

    public void setAdPlay(Context context) {
        // Its return value is ignored here; the ID lands in strAndid later, when the lookup task
        // finishes.
        getAndid();
        setupAdsLoader(context);

    }

    public void setupAdsLoader(Context context) {
        mSdkFactory = ImaSdkFactory.getInstance();
        // Create an AdsLoader.
        mAdsLoader = mSdkFactory.createAdsLoader(context);
        // Add listeners for when ads are loaded and for errors.

        mAdsLoader.addAdErrorListener(this);
        // Fires after requestAds. Calling init() on the manager leads to the LOADED event, where
        // onAdEvent calls start().
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {

                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                mAdsManager.addAdErrorListener(PreRollAdView.this);
                mAdsManager.addAdEventListener(PreRollAdView.this);
                mAdsManager.init();


            }
        });

    }

    /**
     * Needs mSdkFactory and mAdsLoader from setupAdsLoader. The VAST text is passed as the ads
     * response, so the SDK works from the fetched XML and does not load a tag URL.
     */
    private void requestAds(String xmlString) {

        // Create the container for the ad's UI.
        AdDisplayContainer adDisplayContainer =
                mSdkFactory.createAdDisplayContainer();
        // The SDK draws the ad's UI into this view; the mute button is later added to the same
        // view.
        adDisplayContainer.setAdContainer(this);

        // Create the ads request.
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdsResponse(xmlString);

        request.setAdDisplayContainer(adDisplayContainer);


        // Request the ad. After the ad is loaded, onAdsManagerLoaded() will be called.
        mAdsLoader.requestAds(request);
    }

    private void hideStatusBar(AppCompatActivity appCompatActivity) {

        // Below JELLY_BEAN this does nothing and the bars stay as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View decorView = appCompatActivity.getWindow().getDecorView();
            // Both flags are combined so the status bar and the navigation bar are hidden
            // together.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);

            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            // getSupportActionBar() returns null for themes without an action bar.
            if (actionBar != null) {
                actionBar.hide();
            }
        }

    }

    private void showStatusBar(AppCompatActivity appCompatActivity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            View decorView = appCompatActivity.getWindow().getDecorView();
            // Show Status Bar.
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
            // 沉浸模式會隱藏actionbar, 之後重新顯示
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    /**
     * Reads the current orientation on each call, so the host has to call it again after a
     * rotation for the bars to follow.
     */
    public void fullScreen(AppCompatActivity appCompatActivity) {

        // Landscape hides the bars for a full-screen ad and portrait shows them again; an
        // undefined orientation leaves them unchanged.
        if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {

            hideStatusBar(appCompatActivity);
        } else {
            if (this.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {
                showStatusBar(appCompatActivity);
            }
        }

    }

    /**
     * Downloads the VAST document from the first URL argument off the main thread.
     */
    private class getPreRollXML extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... urls) {
            //建立HttpURLConnection
            HttpURLConnection connection = null;
            StringBuilder xmlString = new StringBuilder();
            try {
                //建立URL物件
                URL url = new URL(urls[0]);
                //建立HttpURLConnection
                connection = (HttpURLConnection) url.openConnection();
                //設定串流用方式讀取 可用connection.getInputStream()取代connection.getContent()
                connection.setDoInput(true);
                //開始連線
                connection.connect();
                int responseCode = connection.getResponseCode();
                // Any status other than 200 leaves the builder empty and only logs the code.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream is = connection.getInputStream();
                    InputStreamReader isReader = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isReader);
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine drops line breaks, so the XML arrives as a single line and text
                        // that spans lines is joined with no separator.
                        xmlString.append(line);
                    }
                    Log.d(TAG, xmlString + "");
                } else {
                    Log.i(TAG, "失敗" + responseCode);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            // Returns an empty string on failure. getP still parses it; any parser exception is
            // caught there, P becomes "FailAd" and requestAds still runs.
            return xmlString.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            // getP parses the Impression URL on a second background task and requests the ads
            // once P is set, so ad events never arrive before it.
            getP(s);
        }
    }

    /**
     * 從VAST XML取出Impression網址, 並擷取廣告ID存入P
     */
    public void getP(String xmlString) {

        // Parsing also runs off the main thread; onPostExecute runs on the main thread, where
        // requestAds and the IMA calls happen.
        AsyncTask<Void, Integer, Integer> task
                = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    // Namespace awareness makes getName return local names, so a prefixed element
                    // still matches "Impression" and "Ad".
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();

                    xpp.setInput(new StringReader(xmlString));

                    int eventType = xpp.getEventType();
                    // XML
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_DOCUMENT) {
                            Log.d("getEventType returned", "Start document");
                        } else if (eventType == XmlPullParser.START_TAG) {
                            Log.d("getEventType returned", "Start tag, named:" + xpp.getName());
                            // 設定旗標值, 表示有讀到一個Tag
                            tagStart = true;
                            // xml_tag changes only on start tags, so each TEXT event is checked
                            // against the most recently opened element.
                            xml_tag = xpp.getName();
                        } else if (eventType == XmlPullParser.END_TAG) {
                            Log.d("getEventType returned", "End tag, named:" + xpp.getName());
                            // 因為遇到了end tag, 所以把旗標值改為false
                            tagStart = false;
                            // Cleared at a closing Ad tag after an Impression was seen; it is set
                            // again by the next Impression text.
                            if (inTargetImpression && xpp.getName().equals("Ad")) {
                                // 當遇到 </Ad> end tag時, inTargetImpression會變成false
                                inTargetImpression = false;
                            }
                        } else if (eventType == XmlPullParser.TEXT) {

                            Log.d("getEventType returned", "Text, the content:" + xpp.getText());
                            if (xml_tag.equals("Impression")) {

                                // 當讀到impression開始的標籤時, inTargetImpression會變成true
                                inTargetImpression = true;
                                // Each Impression text event adds one entry in document order,
                                // with its surrounding whitespace trimmed.
                                impList.add(xpp.getText().trim());
                                Log.d("CFPreRoll", xpp.getText());
                            }
                        }
                        eventType = xpp.next();
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The returned value is not used; onPostExecute decides everything from impList.
                return 1;
            }

            @Override
            protected void onPostExecute(Integer advertId) {

                // The advertiser ID is assumed to start at character 38 of the first Impression URL;
                // a shorter one counts as no match.
                if (impList.size() > 0 && impList.get(0).toString().length() >= 38) {


                    // For a 45-character URL, substring(38) keeps the last 7 characters; a URL of
                    // exactly 38 characters yields an empty string.
                    String doubleMax_Ad_ID = impList.get(0).toString().substring(38);

                    P = doubleMax_Ad_ID;
                    // The log shows the value with ':' turned into ',', the same form the feedback
                    // URLs send.
                    Log.d("CFPreRoll-->", impList.get(0).toString().substring(38).replace(":", ","));
                } else {
                    P = "FailAd";
                    Log.d("CFPreRoll", "No mach Ad");
                }
                // Runs whether or not an ID was found, so the ad is requested even when P is
                // "FailAd".
                requestAds(xmlString);

            }
        };

        task.execute();

    }

    /**
     * Returns whatever strAndid held at call time. The new value is written by onPostExecute on
     * the main thread after the lookup.
     */
    public String getAndid() {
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
                // "0" stands in whenever Play services throw or give no ID. When the lookup
                // failed, idInfo is null and the NullPointerException catch keeps the default.
                String advertId = "0";

                try {
                    advertId = idInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // getId itself may return null, for example when ad tracking is limited, which is
                // also mapped to "0".
                if (advertId == null) {
                    advertId = "0";
                }

                return advertId;
            }

            @Override
            protected void onPostExecute(String advertId) {
                strAndid = advertId;
                Log.d("strAndid", strAndid);
            }
        };
        task.execute();
        return strAndid;
    }
    /**
     * feeback ID 回dmp
     * type =1是impression
     * type =2是click
     */
    private void feebackEland(int type) {

        // 保持当前构建所供应使用的 Android 平台版本
        String strOSVersion = Build.VERSION.RELEASE;
        // 取得产品品牌
        String strBrand = Build.BRAND;

        DeviceInfo dInfo = new DeviceInfo();
        // Still null if the ID lookup has not finished. "0" is then stored in strAndid and sent
        // from then on.
        if (strAndid == null) {

            strAndid = "0";
        }
        // 建立网路联机
        WebServiceConnect wsc = new WebServiceConnect(getContext(), null);
        // WebServiceFuncDO is an inner class, so it needs an enclosing WebServiceDO instance.
        WebServiceDO.WebServiceFuncDO wscWSFuncDO = new WebServiceDO().new WebServiceFuncDO();
        wscWSFuncDO.FuncName = "";
        wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;

        if (type == 1) {
            // P is assigned in getP's onPostExecute before the ads are requested; both URLs turn
            // ':' in P into ',' for the info parameter.
            wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://dmp.receiver.example/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", P.replace(":", ","), strAndid, "0,0", strBrand, strOSVersion, dInfo.getNetWork(getContext()), dInfo.getConnectionPara(getContext()).strTcn);
        } else {
            // MessageFormat fills {0} to {6} in order; gl is always sent as the fixed "0,0".
            wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://dmp.receiver.example/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", P.replace(":", ","), strAndid, "0,0", strBrand, strOSVersion, dInfo.getNetWork(getContext()), dInfo.getConnectionPara(getContext()).strTcn);
        }

        Log.d("AAA", wscWSFuncDO.WebServiceUrl);

        // 建立Feeback参数
        List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();

        // The list stays empty, so all the data travels in the URL's query string.
        wscWSFuncDO.lstParams = lstFeebackParams;
        Log.d("NNN", wscWSFuncDO.lstParams.toString());
        // 传送资料
        wsc.execute(wscWSFuncDO);

    }

    private void Mute() {
        // API 23 and later mute with ADJUST_MUTE; older releases use setStreamMute. Flags of 0
        // show no volume UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            // Recorded so the next tap on the button unmutes instead of muting again.
            isOpenVolume = false;
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            isOpenVolume = false;
        }
    }

    private void unMute() {
        // Mirrors Mute on the same stream and API split, and marks the sound as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            isOpenVolume = true;
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            isOpenVolume = true;
        }
    }

    /**
     * Takes effect only for events after the call, so the host must set it before LOADED to skip
     * muting for that ad.
     */
    public void setIsVolume(boolean result) {
        isUseMute = result;
    }

    /**
     * The click handler for the button: it toggles the music stream and swaps the icon to match
     * the new state.
     */
    private void setMute() {


        if (isOpenVolume) {
            Mute();
            imageBtn.setImageBitmap(sMuteBitmap);
        } else {
            unMute();
            imageBtn.setImageBitmap(sUnMuteBitmap);
        }

    }


    private void muteButton() {


        // The button's box is 100 by 100 pixels, while the bitmaps below are scaled to 80 by 80.
        FrameLayout.LayoutParams params
                = new FrameLayout.LayoutParams(100, 100);

        // Gravity for the layout
        params.gravity = Gravity.LEFT;
        // 貼上到layoutParams上去
        imageBtn.setLayoutParams(params);
        // 設定將要被匯入之imageButton的圖
        sMuteBitmap = Bitmap.createScaledBitmap(AdImage.mute(), 80, 80, true);
        // Bitmap.createScaledBitmap()方法會因為地圖的寬與高的比例不夠而有圖片失真的問題
        sUnMuteBitmap = Bitmap.createScaledBitmap(AdImage.Unmute(), 80, 80, true);
        // 設定button的背景為透明
        imageBtn.setBackgroundColor(Color.TRANSPARENT);

        // Each volume report updates currentVolume and the icon: 0 shows the mute icon and any
        // other value shows the unmute icon.
        VolumeContentObserver.setVastListener(new VolumeCOListener() {
            @Override
            public void getVolume(int volume) {

                currentVolume = volume;

                if (volume != 0) {

                    imageBtn.setImageBitmap(sUnMuteBitmap);
                } else {

                    imageBtn.setImageBitmap(sMuteBitmap);

                }

            }
        });


        // Sets the starting icon from the last reported volume, which is 0 until the observer has
        // fired.
        if (currentVolume != 0) {
            imageBtn.setImageBitmap(sUnMuteBitmap);
        } else {
            imageBtn.setImageBitmap(sMuteBitmap);
        }


        // 使Button回到最前層
        imageBtn.bringToFront();

        // 加到浮空layout中, once: each ad of a pod fires STARTED
        if (imageBtn.getParent() == null) {
            addView(imageBtn, params);
        }


        imageBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


                setMute();


            }
        });

    }

    /**
     * Receives the AdsManager's events on the main thread and moves the ad through load, play and
     * hand-back to the content.
     */
    public void onAdEvent(AdEvent adEvent) {
        Log.i(LOGTAG, "Event: " + adEvent.getType());

        switch (adEvent.getType()) {
            case LOADED:
                if (isUseMute) {
                    // Mutes before start() is called, so the ad begins silent when isUseMute is
                    // set.
                    Mute();
                }
                // The view report fires on load, before playback starts.
                feebackEland(1);
                // The manager is started only here, after the LOADED event.
                mAdsManager.start();
                break;
            case STARTED:
                if (isUseMute) {
                    // STARTED may fire for each ad, which is why muteButton adds the button only
                    // when it has no parent.
                    muteButton();
                }
                break;
            case CONTENT_PAUSE_REQUESTED:
                Log.d(TAG, "isPlay");
                // Marks the ad as showing while the content is paused for it.
                mIsAdDisplayed = true;
                break;
            case CONTENT_RESUME_REQUESTED:
                mIsAdDisplayed = false;
                if (isUseMute) {
                    // The music stream muted on LOADED is turned on again for the content.
                    unMute();
                }
                // Cleared so later events on this view neither mute nor unmute again unless
                // setIsVolume turns it back on.
                isUseMute = false;
                // Hides the button once control goes back to the content.
                imageBtn.setVisibility(GONE);
                Log.d(TAG, "end");
                if (mPreRollListener != null) {
                    // Tells the host to start its own video once the ad hands control back.
                    mPreRollListener.onStartPlayVideo();
                }
                break;
            case PAUSED:
                Log.d(TAG, "Paused");
                // Cleared so that the next time the view turns VISIBLE, onVisibilityChanged
                // resumes the ad.
                mIsAdDisplayed = false;
                break;
            case CLICKED:
                // A click sends the type 2 report.
                feebackEland(2);
                break;
            case ALL_ADS_COMPLETED:
                if (mAdsManager != null) {
                    // Nulling the manager also stops onVisibilityChanged from calling resume on
                    // it.
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                break;
            default:
                break;
        }
    }

    public void setOnPreRollViewLoaded(PreRollViewLinstener Linstener) {
        mPreRollListener = Linstener;
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {


        // Both the loader and the manager report here, so a load error and a playback error look
        // the same to the host.
        Log.e(LOGTAG, "Ad_Error_Code: \" " + adErrorEvent.getError().getErrorCode() + " \"" );
        Log.e(LOGTAG, "Ad_Error_Message: \" " + adErrorEvent.getError().getMessage() + " \"" );
        if (mPreRollListener != null) {
            // The host only hears of the failure; nothing here retries or requests another ad.
            mPreRollListener.onFailedToPreRollAd();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == View.VISIBLE) {
            // Resumes only when an ad was paused and the manager is still alive, then marks the ad
            // as showing so repeated visibility changes do not resume twice.
            if (!mIsAdDisplayed && mAdsManager != null) {
                mIsAdDisplayed = true;
                mAdsManager.resume();
            }
        }
    }
}
