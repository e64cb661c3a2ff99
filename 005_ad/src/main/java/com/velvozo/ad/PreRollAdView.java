/*
 * Shows a VAST pre-roll video ad inside this layout using the IMA SDK and reports back through a
 * PreRollViewLinstener. A caller sets the zone with setAdTagUrl and then calls setAdPlay. That
 * builds the ads loader and starts a background task that reads the advertising id, appends it to
 * the tag URL and requests the ad. Loader and manager events come back to onAdEvent and onAdError.
 * On LOADED the music stream may be muted, a tracking hit is sent and playback starts; on STARTED
 * a mute toggle is shown; on CONTENT_RESUME_REQUESTED sound is restored and the listener is told
 * to start the content. The mIsAdDisplayed flag is shared by pause, resume and
 * onVisibilityChanged, so the manager is paused or resumed only when that flag changes.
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
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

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
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class PreRollAdView extends RelativeLayout implements AdEvent.AdEventListener,AdErrorEvent.AdErrorListener{
    private static String LOGTAG = "ImaMessage";
    private static final String TAG = "CFPreRoll";


    String xml_tag = "";
    boolean inTargetImpression = false;
    private List impList;
    boolean tagStart = false;

    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private ImaSdkFactory mSdkFactory;
    /**
     * Starts true, so the first visibility change after construction treats the ad as showing:
     * hiding the view pauses it, while showing it does nothing.
     */
    private boolean mIsAdDisplayed = true;
    private VolumeContentObserver mSettingsContentObserver;
    /**
     * Base VAST tag from setAdTagUrl; getAndid appends the advertising id parameter to this same
     * field before the request is made.
     */
    private String adTagUrl;
    private String adUrlResponse;
    private PreRollViewLinstener mPreRollListener;

    /**
     * strAndid holds the id returned by getAndid, which is "0" when none could be read; the
     * feedback methods also fall back to "0" if it is still null.
     */
    private String strAndid,P;
    private ImageButton imageBtn;
    AudioManager mAudioManager;
    private AsyncTask xmlTask;
    Bitmap  sMuteBitmap,sUnMuteBitmap;

    /**
     * Last volume handed to the VolumeCOListener; it stays 0 until the first report, so muteButton
     * first shows the muted icon.
     */
    int currentVolume;


    /**
     * isOpenVolume records what this view last did to the music stream (true after unMute), not
     * the device's real state; isUseMute decides whether LOADED mutes and STARTED builds the
     * toggle button.
     */
    boolean isOpenVolume,isUseMute;

    public PreRollAdView(Context context) {
        super(context);
        init(context);
    }

    public PreRollAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    /**
     * Both constructors route here. The volume observer is registered on the application context's
     * resolver with descendants included, so every system-setting change reaches it, while this
     * view is attached.
     */
    public void init(Context context) {

        // Muting is on by default; call setIsVolume(false) before the LOADED event to play the ad
        // with sound and without building the button.
        isUseMute = true;
        imageBtn = new ImageButton(context);
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        impList =  new ArrayList();
        mSettingsContentObserver = new VolumeContentObserver(context, new Handler());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mSettingsContentObserver );
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        super.onDetachedFromWindow();
    }

    /**
     * The zone id is concatenated as given, without URL encoding, as the z parameter of the fixed
     * VAST endpoint; for zone 12 the tag ends in "?z=12". Calling it again also drops any adid
     * added earlier.
     */
    public void setAdTagUrl(final String zoneID){
        adTagUrl ="https://vast.adnetwork.example/adserver/vast.xml?z="+zoneID;
    }

    /**
     * setAdTagUrl must come first. setupAdsLoader creates the factory and loader that requestAds
     * uses, and getAndid appends to adTagUrl and fires the request only when its background task
     * finishes.
     */
    public void setAdPlay(Context context) {
        setupAdsLoader(context);
        getAndid();
    }


    public void setupAdsLoader(Context context) {
        mSdkFactory = ImaSdkFactory.getInstance();
        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        // Giving the container this layout makes the SDK draw its ad player inside this view.
        adDisplayContainer.setAdContainer(this);
        ImaSdkSettings mSdkSettings = mSdkFactory.createImaSdkSettings();
        mAdsLoader = mSdkFactory.createAdsLoader(context, mSdkSettings, adDisplayContainer);
        // Errors raised while loading reach onAdError through this loader listener; errors and
        // events during playback come through the listeners added to the manager below.
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                // Listeners are attached before init() so no event from the manager is missed;
                // init() leads to LOADED, which onAdEvent answers by starting playback.
                mAdsManager.addAdErrorListener(PreRollAdView.this);
                mAdsManager.addAdEventListener(PreRollAdView.this);
                mAdsManager.init();
            }


        });
    }

    /**
     * Needs setupAdsLoader to have run, since mSdkFactory and mAdsLoader are used without null
     * checks; the outcome arrives later through the AdsLoadedListener or onAdError.
     */
    private void requestAds(String url){
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(url);
        mAdsLoader.requestAds(request);
    }

    /*
         * 全螢幕
         * */
    private void hideStatusBar(AppCompatActivity appCompatActivity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // getSupportActionBar() returns null when the activity has no action bar.
            appCompatActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if (appCompatActivity.getSupportActionBar() != null)
                appCompatActivity.getSupportActionBar().hide();
        }
    }

    private void showStatusBar(AppCompatActivity appCompatActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears the hide-navigation and fullscreen
            // flags that hideStatusBar sets.
            appCompatActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            if (appCompatActivity.getSupportActionBar() != null)
                appCompatActivity.getSupportActionBar().show();
        }

    }

    public void fullScreen(AppCompatActivity appCompatActivity) {

        // Both branches do the same thing, and an undefined orientation leaves the bars unchanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideStatusBar(appCompatActivity);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            hideStatusBar(appCompatActivity);
        }
    }



    private void Mute() {

        // From API 23 the stream is muted with ADJUST_MUTE and flags 0, so no volume UI appears;
        // older releases use setStreamMute. Either way the device's whole music stream is muted,
        // not only the ad.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_MUTE,
                    0);
            isOpenVolume = false;

        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            isOpenVolume = false;

        }
    }



    private void unMute() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_UNMUTE,
                    0);
            isOpenVolume = true;
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            isOpenVolume = true;
        }
    }


    /**
     * Only read on LOADED, STARTED and CONTENT_RESUME_REQUESTED, so a change takes effect from the
     * next of those events.
     */
    public void setIsVolume(boolean result  ){
        isUseMute =result;

    }
    /*
    靜音
     */
    private void setMute() {
        // Toggles from isOpenVolume rather than the real volume. It starts false and Mute on
        // LOADED keeps it false, so the first tap unmutes and shows the unmuted icon, and the next
        // tap mutes again.
        if (isOpenVolume) {
            Mute();
            imageBtn.setImageBitmap(sMuteBitmap);
        } else {
            unMute();
            imageBtn.setImageBitmap(sUnMuteBitmap);
        }
    }

    private void muteButton() {

        // The button is 100 by 100 pixels and its icons are scaled to 80 by 80 pixels, not
        // density-independent units.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100);
        layoutParams.gravity = Gravity.LEFT;
        imageBtn.setLayoutParams(layoutParams);

        sMuteBitmap = Bitmap.createScaledBitmap(AdImage.mute(),80,80, true);

        sUnMuteBitmap = Bitmap.createScaledBitmap(AdImage.Unmute(),80,80, true);

        imageBtn.setBackgroundColor(Color.TRANSPARENT);
        // The callback is registered through a static setter on VolumeContentObserver and keeps
        // the icon in step with the volume: any nonzero value shows the unmuted icon, and 0 shows
        // the muted one.
        VolumeContentObserver.setVastListener(new VolumeCOListener() {
            @Override
            public void getVolume(int volume) {
                currentVolume =volume;

                if(volume!=0)
                {
                    imageBtn.setImageBitmap(sUnMuteBitmap);
                }else{
                    imageBtn.setImageBitmap(sMuteBitmap);
                }

            }
        });

        // Sets the icon right away from the last value the callback stored; with no report yet
        // currentVolume is 0, so the muted icon shows.
        if(currentVolume !=0){
            imageBtn.setImageBitmap(sUnMuteBitmap);
        }else{
            imageBtn.setImageBitmap(sMuteBitmap);
    }


        imageBtn.bringToFront();
        // Called on every STARTED while isUseMute is true; the button is added once.
        if (imageBtn.getParent() == null)
            addView(imageBtn, layoutParams);



        // setOnClickListener replaces any earlier listener, so repeated STARTED events leave a
        // single click handler.
        imageBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                setMute();

            }
        });


    }

    public void setOnPreRollViewLoaded(PreRollViewLinstener Linstener) {
        mPreRollListener = Linstener;
    }


    /**
     * The advertising id lookup runs off the main thread, as AdvertisingIdClient requires;
     * onPostExecute then appends the id and requests the ad on the main thread.
     */
    public void getAndid() {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                com.google.android.gms.ads.identifier.AdvertisingIdClient.Info idInfo = null;
                // Any of the three failures leaves idInfo null.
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
                // With idInfo null, getId() throws a NullPointerException that is caught here, so
                // advertId keeps "0"; a null id is turned into "0" below, so the task never
                // returns null.
                try {
                    advertId = idInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                if (advertId == null) {
                    advertId = "0";
                }
                return advertId;
            }

            @Override
            protected void onPostExecute(String result) {
                strAndid = result;
                String adID;
                if (strAndid == null) {
                    adID = String.format("&adid=%s", "0");
                } else {
                    adID = String.format("&adid=%s", strAndid);
                }
                // The parameter is added to the stored adTagUrl itself. For zone 12 and no id the
                // requested tag ends in "?z=12&adid=0", and each run adds one more adid unless
                // setAdTagUrl resets the field.
                adTagUrl = adTagUrl + adID;

                requestAds(adTagUrl);
            }

        };
        task.execute();
    }



    /**
     * 第三方 統計 Eland
     */
    private void feebackEland(int type) {

        String strOSVersion = android.os.Build.VERSION.RELEASE;
        String strBrand = android.os.Build.BRAND;
        DeviceInfo dInfo = new DeviceInfo();

        if (strAndid == null) {

            strAndid = "0";
        }


        WebServiceConnect wsc = new WebServiceConnect(getContext(), null);
        WebServiceDO wsdo = new WebServiceDO();
        WebServiceDO.WebServiceFuncDO wscWSFuncDO = wsdo.new WebServiceFuncDO();

        wscWSFuncDO.FuncName = "";
        wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;

        if (type == 1) {
            wscWSFuncDO.WebServiceUrl = MessageFormat.format(WebServiceDO.SERVER_FEEBACK_ELAND_1_URL, P.replace(":", ","), strAndid, "0,0", strBrand, strOSVersion, dInfo.getNetWork(getContext()),dInfo.getConnectionPara(getContext()).strTcn);
        } else {

            wscWSFuncDO.WebServiceUrl = MessageFormat.format(WebServiceDO.SERVER_FEEBACK_ELAND_2_URL, P.replace(":", ","), strAndid, "0,0", strBrand, strOSVersion, dInfo.getNetWork(getContext()),dInfo.getConnectionPara(getContext()).strTcn);
        }

        List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();

        wscWSFuncDO.lstParams = lstFeebackParams;
        wsc.execute(wscWSFuncDO);


    }


    /**
     * Sends the tracking hit made on LOADED. The value AdManage.setCHTHashid36 returns for the id
     * fills host label {0}, the raw id fills {1} and the tracker id fills {2}; WebServiceConnect
     * runs it with an empty parameter list and the ParserFeeBack parser.
     */
    private void feebackChungHwa() {


        // Through getAndid, strAndid is set before requestAds runs, so this fallback only matters
        // for other callers; they send "0".
        if (strAndid == null) {

            strAndid = "0";
        }

        WebServiceConnect wsc = new WebServiceConnect(getContext(), null);
        WebServiceDO wsdo = new WebServiceDO();
        WebServiceDO.WebServiceFuncDO wscWSFuncDO = wsdo.new WebServiceFuncDO();

        wscWSFuncDO.FuncName = "";
        wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;
        wscWSFuncDO.WebServiceUrl = MessageFormat.format(WebServiceDO.SERVER_FEEBACK_CHNGHWA_URL, AdManage.setCHTHashid36(strAndid), strAndid, "YOUR_TRACKER_ID");

        List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();
        wscWSFuncDO.lstParams = lstFeebackParams;
        wsc.execute(wscWSFuncDO);


    }

    /**
     * Registered on both the loader and the manager, so load and playback errors both end here and
     * are reported to onFailedToPreRollAd when a listener is set.
     */
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {

        Log.e(LOGTAG, "Ad_Error_Code: \" " + adErrorEvent.getError().getErrorCode() + " \"");
        Log.e(LOGTAG, "Ad_Error_Message: \" " + adErrorEvent.getError().getMessage() + " \"");
        if (mPreRollListener != null) {
            mPreRollListener.onFailedToPreRollAd();
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {

        // AD_PROGRESS fires repeatedly during playback, so it is logged as an empty message
        // instead of its type.
        Log.i(LOGTAG, adEvent.getType() == AdEvent.AdEventType.AD_PROGRESS ? ""
                : "Event: " + adEvent.getType());


        switch (adEvent.getType()) {

            case LOADED:
                Log.d(TAG,"loaded");

                // Muting before start() means the ad's first audio is already silent when muting
                // is enabled.
                if(isUseMute){
                    Mute();
                }

                // The tracking hit goes out once per LOADED, before playback begins.
                feebackChungHwa();

                mAdsManager.start();
                break;
            case STARTED:
                Log.d(TAG,"started");
                if(isUseMute){
                    muteButton();
                }else{
                    imageBtn.setVisibility(VISIBLE);
                    imageBtn.bringToFront();
                }

                break;
            case CONTENT_PAUSE_REQUESTED:
                Log.d(TAG, "isPlay");

                // Marks the ad as showing, so a later hide pauses it through pause() or
                // onVisibilityChanged.
                mIsAdDisplayed = true;

                break;
            case CONTENT_RESUME_REQUESTED:
                mIsAdDisplayed = false;
                // The stream muted on LOADED is turned on again for the content. Clearing
                // isUseMute makes a later STARTED only re-show the existing button instead of
                // building another.
                if (isUseMute)
                    unMute();
                isUseMute = false;
                imageBtn.setVisibility(GONE);
                Log.d(TAG, "end");
                if (mPreRollListener != null) {
                    mPreRollListener.onStartPlayVideo();
                }

                break;
            case PAUSED:
                Log.d(TAG, "paused");
                break;
            case RESUMED:
                Log.d(TAG, "resumed");
                break;

            case ALL_ADS_COMPLETED:
                // Nulling the manager after destroy() makes pause, resume and onVisibilityChanged
                // skip it from then on.
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pause and resume playback on certain lifecycle events
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The manager is called only when the flag actually changes, so repeated VISIBLE or hidden
        // notifications don't resume or pause it twice.
        if (visibility == View.VISIBLE) {
            if (!mIsAdDisplayed) {
                mIsAdDisplayed = true;
                if (mAdsManager != null) {
                    mAdsManager.resume();
                }
            }
        } else {
            if (mIsAdDisplayed) {
                mIsAdDisplayed = false;
                if (mAdsManager != null) {
                    mAdsManager.pause();
                }
            }
        }
    }

    /**
     * Shares mIsAdDisplayed with onVisibilityChanged and resume, so a pause after the view has
     * already been hidden does nothing.
     */
    public void pause() {
        if (mIsAdDisplayed) {
            mIsAdDisplayed = false;
            if (mAdsManager != null) {
                mAdsManager.pause();
            }
        }
    }

    /**
     * Resumes only if the flag says paused; before any manager exists it just flips the flag.
     */
    public void resume() {
        if (!mIsAdDisplayed) {
            mIsAdDisplayed = true;
            if (mAdsManager != null) {
                mAdsManager.resume();
            }
        }
    }

    /**
     * Does nothing before the manager has loaded or after ALL_ADS_COMPLETED has cleared it.
     */
    public void closePrerollVideo(){
        if(null !=mAdsManager){
            mAdsManager.destroy();

        }

    }
}
