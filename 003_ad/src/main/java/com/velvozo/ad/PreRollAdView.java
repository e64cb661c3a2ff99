/*
 * Plays a VAST pre-roll inside this layout through the IMA SDK and reports views and clicks to a
 * receiver service. setAdTagUrl downloads the VAST XML for a zone into sb. setAdPlay then looks up
 * the advertising ID and builds the AdsLoader, and getP parses Impression text from sb in the
 * background before requesting ads with sb as the ad response. onAdEvent drives the rest: LOADED
 * may mute the music stream, reports a view and starts playback; STARTED adds a mute button;
 * content resume restores sound, hides the button and tells the listener to start the content. A
 * settings observer, registered while the view is attached, keeps the button icon matching the
 * volume.
 */
package com.velvozo.ad;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
 * PreRollAdView CUSTOM_VIEW
 */
public class PreRollAdView extends RelativeLayout implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener{
    /**
     * Set by setOnPreRollViewLoaded and may stay null, so both calls through it, on error and on
     * content resume, check it first.
     */
    private PreRollViewLinstener mPreRollListener;
    private static String LOGTAG = "ImaExample";
    private String adTagUrl, adUrlResponse;
    private AdsLoader mAdsLoader;
    /**
     * Stored when the loader delivers a manager and nulled after ALL_ADS_COMPLETED; onAdError, the
     * completion case and onVisibilityChanged test it for null, while LOADED assumes it is set.
     */
    private AdsManager mAdsManager;
    /**
     * P comes from the first Impression text in getP and is sent as info in every report; strAndid
     * holds the advertising ID once its lookup finishes, and a report turns a null one into "0".
     */
    private String P, strAndid;
    /**
     * When true, LOADED mutes the music stream and STARTED shows the mute button; init sets it,
     * setIsVolume overrides it, and content resume clears it.
     */
    boolean isUseMute;
    /**
     * What this view last did to the stream, not the stream's real state: Mute sets it false and
     * unMute sets it true. It starts false, so a click before either has run unmutes.
     */
    boolean isOpenVolume;
    AudioManager mAudioManager;
    Bitmap sMuteBitmap;
    Bitmap sUnMuteBitmap;
    /**
     * Last music volume reported by the observer; it is 0 until a change arrives, and 0 selects
     * the mute icon.
     */
    int currentVolume;
    /**
     * False after PAUSED or content resume; onVisibilityChanged resumes the manager only while it
     * is false.
     */
    private boolean mIsAdDisplayed = true;
    private VolumeContentObserver mSettingsContentObserver;

    /**
     * Holds the VAST XML that setAdTagUrl reads, as one string; getP parses it and requestAds
     * hands it to the SDK as the ad response.
     */
    private StringBuilder sb;
    /**
     * Trimmed Impression texts in document order, filled on getP's background thread and read in
     * its onPostExecute.
     */
    private List impList;
    /**
     * Created in init so it exists before any ad event; muteButton sets it up and adds it, and
     * content resume hides it.
     */
    private ImageButton imageBtn;
    private static final String TAG = "CFPreRoll";

    public PreRollAdView(Context context) {
        super(context);
        init(context);
    }

    public PreRollAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Makes the volume observer for all of Settings.System, which is registered on the application
     * context while this view is attached.
     */
    public void init(Context context)
    {
        isUseMute=true;
        imageBtn=new ImageButton(context);

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        sb = new StringBuilder();
        impList = new ArrayList();

        mSettingsContentObserver = new VolumeContentObserver( context,new Handler());
    }

    // The observer is registered on the application context while this view is attached.
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // With notifyForDescendants true, a change anywhere under Settings.System calls onChange,
        // which then rereads the music volume itself.
        getContext().getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Pairs with onAttachedToWindow; the application context outlives this view, so without
        // this the observer would stay registered after detach.
        getContext().getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        super.onDetachedFromWindow();
    }

    /**
     * Fetches the VAST document with a blocking GET on the caller's thread and appends its lines
     * to sb. A non-200 status or any exception is only logged, which leaves sb as it was, and the
     * method returns normally either way.
     */
    public void setAdTagUrl(String zoneID)
    {
        adTagUrl= "https://vast.adserver.example/adserver/vast.xml?z="+zoneID;

        HttpURLConnection conn = null;

        try {
            URL mURL = new URL(adTagUrl);
            conn = (HttpURLConnection) mURL.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(10000);

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // get the InputStream and connect InputStreamReader with BufferedReader
                InputStream is = conn.getInputStream();
                InputStreamReader isReader = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isReader);

                String line;

                // readLine drops the line breaks, so the document is stored as one line and text
                // that spanned lines is joined without them.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                Log.d(TAG, sb + "");

            } else {
                Log.i(TAG, "失敗" + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }


    }

    /**
     * The order matters: getAndid and getP start background tasks that fill strAndid and P later.
     * getP requests the ads once P is set, on whatever setAdTagUrl left in sb, so setAdTagUrl must
     * have finished first.
     */
    public void setAdPlay(Context context)
    {
        getAndid();
        // The loader is created synchronously here, before getP's background task ends, because
        // requestAds in its onPostExecute needs both mAdsLoader and mSdkFactory.
        setupAdsLoader(context);
        getP();
    }

    /**
     * Creates the loader with this view as error listener. The manager that arrives is stored,
     * given this view for errors and events, and initialised, after which the SDK reports LOADED
     * to onAdEvent.
     */
    public void setupAdsLoader(Context context)
    {
        mSdkFactory = ImaSdkFactory.getInstance();

        mAdsLoader = mSdkFactory.createAdsLoader(context);
        mAdsLoader.addAdErrorListener(this);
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

    private ImaSdkFactory mSdkFactory;
    /**
     * Builds a display container over this layout and a request whose response is the VAST text in
     * sb, so the SDK works from that text rather than from a tag URL. Only getP's onPostExecute
     * calls it.
     */
    private void requestAds()
    {
        // Create the container for the ad.
        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(this);

        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdsResponse(sb.toString());

        request.setAdDisplayContainer(adDisplayContainer);
        mAdsLoader.requestAds(request);
    }

    /**
     * Below API 16 nothing changes; otherwise the two flags replace the decor view's whole system
     * UI visibility value rather than adding to it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void hideStatusBar(AppCompatActivity appCompatActivity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隱藏虛擬按鈕
                    | View.SYSTEM_UI_FLAG_FULLSCREEN; // 全螢幕,hide StatusBar
            appCompatActivity.getWindow().getDecorView().setSystemUiVisibility(flags);
            // 隱藏ActionBar, where the theme has one
            if (appCompatActivity.getSupportActionBar() != null)
                appCompatActivity.getSupportActionBar().hide();
        }
    }

    private void showStatusBar(AppCompatActivity appCompatActivity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            appCompatActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            
            if (appCompatActivity.getSupportActionBar() != null)
                appCompatActivity.getSupportActionBar().show();

        }
    }

    /**
     * fullScreen
     *
     * @param appCompatActivity the  own Activity.
     * <p>	hides the status bar and the action bar in landscape and portrait orientation.
     */
    public void fullScreen(AppCompatActivity appCompatActivity)
    {
        int orientation = getResources().getConfiguration().orientation;

        if(orientation==Configuration.ORIENTATION_LANDSCAPE)
        {
            hideStatusBar(appCompatActivity);
        }
        else if(orientation==Configuration.ORIENTATION_PORTRAIT)
        {
            hideStatusBar(appCompatActivity);
        }
    }

    /**
     * From API 23 ADJUST_MUTE is used, with flags 0 so no volume panel appears; older releases use
     * setStreamMute. Either way isOpenVolume ends false.
     */
    @SuppressLint("MissingPermission")
    private void Mute()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);

            isOpenVolume=false;
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

            isOpenVolume=false;
        }
    }

    @SuppressLint("MissingPermission")
    private void unMute()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            isOpenVolume=true;
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            isOpenVolume=true;
        }
    }

    /**
     * setIsVolume
     *
     * @param result  default : true.
     *
     */

    public void setIsVolume(boolean result)
    {
        // Read when events fire, so it only affects LOADED, STARTED, errors and content resume
        // that come after the call.
        isUseMute=result;

    }

    /**
     * Toggles on isOpenVolume, not on the stream: true mutes and shows the mute icon, false
     * unmutes and shows the unmute icon.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setMute()
    {
        if(isOpenVolume)
        {
            Mute();
            imageBtn.setImageBitmap(sMuteBitmap);
        }
        else
        {
            unMute();
            imageBtn.setImageBitmap(sUnMuteBitmap);
        }

    }

    /**
     * Sets up the toggle and the volume listener that keeps its icon matching the music volume,
     * then picks the icon from the last known volume. Runs on every STARTED while isUseMute holds.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("ResourceType")
    private void muteButton()
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        params.gravity = Gravity.LEFT;

        imageBtn.setLayoutParams(params);

        sMuteBitmap = Bitmap.createScaledBitmap(AdImage.mute(), 80, 80, true);
        sUnMuteBitmap = Bitmap.createScaledBitmap(AdImage.Unmute(), 80, 80, true);
        imageBtn.setBackgroundColor(Color.TRANSPARENT);

        // The listener lives in a static field of VolumeContentObserver, so this replaces any
        // earlier one, including one set by another instance of this view.
        VolumeContentObserver.setVastListener(new VolumeCOListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void getVolume(int volume)
            {
                currentVolume=volume;

                if(volume != 0)
                {
                    imageBtn.setImageBitmap(sUnMuteBitmap);
                }
                else
                {
                    imageBtn.setImageBitmap(sMuteBitmap);
                }
            }
        });

        // Until the observer has reported, currentVolume is 0, so the first STARTED shows the mute
        // icon.
        if(currentVolume != 0)
        {
            imageBtn.setImageBitmap(sUnMuteBitmap);
        }
        else
        {
            imageBtn.setImageBitmap(sMuteBitmap);
        }

        // bringToFront only acts once the button has a parent, that is on later STARTED events,
        // lifting it above views the SDK has added since.
        imageBtn.bringToFront();
        // Once: each ad of a pod fires STARTED.
        if (imageBtn.getParent() == null)
            addView(imageBtn, params);
        imageBtn.setOnClickListener(new OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                setMute();
            }
        });

    }

    /**
     * setOnPreRollViewLoaded
     *
     * @param Linstener listener notified when the pre-roll fails or the content may start
     */

    public void setOnPreRollViewLoaded(PreRollViewLinstener Linstener)
    {
        mPreRollListener = Linstener;
    }

    boolean tagStart = false;

    String xml_tag = "";
    boolean inTargetImpression = false;

    /**
     * Scans the VAST XML and collects the text of every Impression element into impList, then
     * keeps the first one with its first 38 characters dropped as P, or "FailAd" if no Impression
     * was found or the URL is shorter; then the ads are requested.
     */
    public void getP()
    {
        // Parsing runs on a background thread, while onPostExecute, and with it requestAds and the
        // SDK calls, runs on the UI thread.
        AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Void... params) {

                try{
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    // With namespaces on, getName returns the local name, so a prefixed element
                    // still matches Impression.
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();

                    xpp.setInput(new StringReader(sb.toString())) ;

                    int eventType = xpp.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        if (eventType == XmlPullParser.START_DOCUMENT) {
                            Log.d("getEventType returned", "Start document");
                        } else if (eventType == XmlPullParser.START_TAG) {
                            Log.d("getEventType returned", "Start tag, named:" + xpp.getName());
                            tagStart = true;
                            xml_tag = xpp.getName();
                        } else if (eventType == XmlPullParser.END_TAG) {
                            Log.d("getEventType returned", "End tag, named:" + xpp.getName());
                            tagStart = false;

                            if (inTargetImpression) {
                                if (xpp.getName().equals("Ad")) {
                                    inTargetImpression = false;
                                }
                            }

                        } else if (eventType == XmlPullParser.TEXT) {
                            Log.d("getEventType returned", "Text, the content:" + xpp.getText());



                            // next() reports CDATA sections as TEXT, so an Impression wrapped in
                            // CDATA is captured here as well.
                            if (xml_tag.equals("Impression")) {

                                inTargetImpression = true;
                                // Trimmed so whitespace around the URL does not count toward the
                                // 38 characters dropped in onPostExecute.
                                impList.add(xpp.getText().trim());
                                Log.d(TAG, xpp.getText());
                            }
                        }

                        eventType = xpp.next();
                    }
                } catch (XmlPullParserException e) {
                    // A parse error ends the loop early but keeps every Impression already found,
                    // and onPostExecute still runs.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {


                // Only the first Impression is used. For example, a 50-character text gives a
                // 12-character P, and one of exactly 38 gives an empty P rather than FailAd.
                if (impList.size() > 0 && impList.get(0).toString().length() >= 38) {
                    P=impList.get(0).toString().substring(38);
                    Log.d(TAG+"-->",  impList.get(0).toString().substring(38).replace(":",","));
                } else {
                    P = "FailAd";
                }
                // Ads are requested whether or not P was found, so later reports send either the
                // derived value or FailAd.
                requestAds();
            }
        };
        task.execute();
    }

    /**
     * Starts the lookup and returns strAndid as it stands when the task starts; the new ID is
     * stored later by onPostExecute.
     */
    public String getAndid() {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {



                AdvertisingIdClient.Info idInfo = null;
                try {

                    // getAdvertisingIdInfo blocks and may not be called on the main thread, hence
                    // the background task; each of the three caught failures leaves idInfo null.
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(PreRollAdView.this.getContext());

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

                // Runs on the UI thread; a report sent before this point finds strAndid null and
                // sends "0".
                strAndid = advertId;
                // Log.d rejects a null message.
                Log.d("strAndid", String.valueOf(strAndid));
            }
        };
        task.execute();
        return strAndid;
    }

    /**
     * type 1 reports a view and any other value reports a click. Both use P, which getP sets
     * before the ads are requested. A missing advertising ID is sent as "0". gl is always fixed at "0,0".
     */
    private void feebackEland(int type) {
        String strOSVersion = Build.VERSION.RELEASE; //設置使用終端Android作業系統版本號
        String strBrand = Build.BRAND;
        DeviceInfo dInfo = new DeviceInfo();

        // The "0" is written back to strAndid, so later reports reuse it unless the lookup
        // finishes afterwards and overwrites it.
        if (strAndid == null) strAndid = "0";

        // A null handler means the response reaches no one; connectivity is checked once, in this
        // constructor.
        WebServiceConnect wsc = new WebServiceConnect(getContext(), null);

        WebServiceDO.WebServiceFuncDO wscWSFuncDO = (new WebServiceDO()).new WebServiceFuncDO();
        wscWSFuncDO.FuncName = "";  //呼叫WebService method
        // ParserFeeBack makes WebServiceConnect pass the body through as a string instead of
        // parsing JSON.
        wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;

        // MessageFormat fills the numbered placeholders in order, and colons in P become commas: a
        // P of "12:34" is sent as info=12,34.
        if (type == 1)
            wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://dmp.receiver.example/dmpreceiver/viewreceiver?DMP_SR=sdkpartner&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", P.replace(":", ","), strAndid, "0,0", strBrand, strOSVersion, dInfo.getNetWork(getContext()), dInfo.getConnectionPara(getContext()).strTcn);
        else
            wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://dmp.receiver.example/dmpreceiver/clickreceiver?DMP_SR=sdkpartner&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", P.replace(":", ","), strAndid, "0,0", strBrand, strOSVersion, dInfo.getNetWork(getContext()), dInfo.getConnectionPara(getContext()).strTcn);

        Log.d("AAA", wscWSFuncDO.WebServiceUrl);

        List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();

        wscWSFuncDO.lstParams = lstFeebackParams;
        Log.d("NNN", wscWSFuncDO.lstParams.toString());

        //呼叫WebService
        wsc.execute(wscWSFuncDO);
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.e(LOGTAG, "Ad Error: " + adErrorEvent.getError().getMessage());
        // An error from the ads manager comes after LOADED has muted the stream.
        if (isUseMute && mAdsManager != null) {
            unMute();
        }

        // Any error, from loader or manager, reaches the listener as a failure, and
        // onStartPlayVideo is not called on this path.
        if (mPreRollListener != null) {
            mPreRollListener.onFailedToPreRollAd();
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // Log AdEvent.
        Log.i(LOGTAG, "Event: " + adEvent.getType());

        switch (adEvent.getType())  {
            // Muting comes before start so the ad begins silent, and the view report is queued
            // before playback starts.
            case LOADED:
                if(isUseMute)
                {
                    Mute();
                }

                feebackEland(1);
                mAdsManager.start();
                break;

            case STARTED:
                if(isUseMute)
                {
                    muteButton();
                }
                break;



            case ALL_ADS_COMPLETED:
                // Nulling the reference makes onAdError and onVisibilityChanged treat the ads as
                // gone, so a destroyed manager is not resumed.
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                break;

            case CLICKED:
                feebackEland(2);
                break;

            case PAUSED:
                Log.d(TAG, "Paused");
                mIsAdDisplayed = false;
                break;

            case CONTENT_PAUSE_REQUESTED:
                // AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video
                // ad is played.
                Log.d(TAG, "isPlay");
                mIsAdDisplayed = true;
                break;
            case CONTENT_RESUME_REQUESTED:
                // AdEvent.AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad is completed
                // and you should start playing your content.
                mIsAdDisplayed = false;
                // The stream muted on LOADED is turned on again for the content. Clearing isUseMute
                // stops any later LOADED or STARTED in this view from muting again or adding
                // another button.
                if (isUseMute) {
                    unMute();
                }
                isUseMute=false;
                imageBtn.setVisibility(View.GONE);
                Log.d(TAG, "end");
                if (mPreRollListener != null) {
                    mPreRollListener.onStartPlayVideo();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called when this view or an ancestor changes visibility; visibility is changedView's new
     * value, so an ancestor becoming visible also resumes the ad.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Resume a paused ad once the view becomes visible again.
        if (visibility == VISIBLE && !mIsAdDisplayed && mAdsManager != null) {
            mIsAdDisplayed = true;
            mAdsManager.resume();
        }
    }
}
