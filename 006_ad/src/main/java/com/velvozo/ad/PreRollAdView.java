/*
 * Plays a pre-roll video ad through the IMA SDK inside this layout and tells a
 * PreRollViewLinstener when the ad fails or hands over to the content. The caller sets the zone
 * with setAdTagUrl and then calls setAdPlay. That builds the AdsLoader and starts an AsyncTask
 * that fetches the advertising ID, appends it to the tag URL and requests ads. Events from the
 * resulting AdsManager drive the rest: LOADED mutes and sends a pixel, STARTED adds a mute toggle,
 * and CONTENT_RESUME_REQUESTED restores sound and notifies the listener.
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
import androidx.appcompat.app.ActionBar;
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

public class PreRollAdView extends RelativeLayout implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {
    private static final String TAG = "CFPreRoll";
    /**
     * Starts true. PAUSED and CONTENT_RESUME_REQUESTED clear it, and onVisibilityChanged treats a
     * cleared value as the signal to resume the ad once the view is visible.
     */
    private boolean mIsAdDisplayed = true;
    private VolumeContentObserver mSettingsContentObserver;
    private String P;
    private List impList;
    boolean tagStart = false;
    String xml_tag = "";
    boolean inTargetImpression = false;
    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private static String LOGTAG = "ImaMessage";
    private String adTagUrl;
    private AsyncTask xmlTask;
    /**
     * When true (init's default), the music stream is muted on LOADED and the mute button is added
     * on STARTED. setIsVolume changes it and takes effect only if called before those events.
     */
    boolean isUseMute;
    AudioManager mAudioManager;
    private String adUrlResponse;
    /**
     * Records the state last set by Mute or unMute, starting false. setMute reads it to decide
     * which way to toggle.
     */
    boolean isOpenVolume;
    Bitmap sMuteBitmap;
    Bitmap sUnMuteBitmap;
    private ImageButton imageBtn;
    /**
     * The last volume reported by the observer callback. A value of 0 selects the mute icon.
     */
    int currentVolume;

    private PreRollViewLinstener mPreRollListener;

    public PreRollAdView(Context context) {
        super(context);
        init(context);
    }

    public PreRollAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The observer is registered on the application context while this view is attached.
     */
    public void init(Context context) {
        isUseMute = true;
        // The button is created once per view and reused; muteButton adds it to the layout only
        // while it has no parent.
        imageBtn = new ImageButton(context);
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        impList = new ArrayList();
        mSettingsContentObserver = new VolumeContentObserver( context,new Handler());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With notifyForDescendants true, every change under Settings.System reaches the observer.
        // onDetachedFromWindow unregisters the same instance.
        getContext().getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver );
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        super.onDetachedFromWindow();
    }

    /**
     * The zone ID is appended unencoded. getAndid later appends "&adid=...", so this must run
     * before setAdPlay. Each further setAdPlay without a fresh call here appends another adid
     * parameter.
     */
    public void setAdTagUrl(String zoneID) {
        this.adTagUrl = "https://vast.adserver.example/adserver/vast.xml?z=" + zoneID;

    }
    /**
     * The loader is built first because getAndid's onPostExecute calls requestAds, which needs
     * mSdkFactory and mAdsLoader.
     */
    public void setAdPlay(Context context) {
        setupAdsLoader(context);
        getAndid();
    }
    public void setupAdsLoader(Context context) {
        mSdkFactory = ImaSdkFactory.getInstance();

        // Specify the instance of AdDisplayContainer that published Views will be
        // rendered in.
        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(this);
        ImaSdkSettings mSdkSettings = mSdkFactory.createImaSdkSettings();

        // Loading errors reach this view's onAdError, and the listener below receives the
        // AdsManager.
        mAdsLoader = mSdkFactory.createAdsLoader(context,mSdkSettings,adDisplayContainer);
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                // The manager is kept for the later start, resume and destroy calls. init() makes
                // IMA prepare the ad, after which LOADED reaches onAdEvent, which starts playback.
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                mAdsManager.addAdErrorListener(PreRollAdView.this);
                mAdsManager.addAdEventListener(PreRollAdView.this);
                mAdsManager.init();
            }
        });
    }

    private void requestAds(String url) {
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(url);
        // The outcome arrives asynchronously through the loaded or error listeners registered in
        // setupAdsLoader.
        mAdsLoader.requestAds(request);
    }


    private void hideStatusBar(AppCompatActivity appCompatActivity) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            appCompatActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    private void showStatusBar(AppCompatActivity appCompatActivity) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            appCompatActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    /**
     * Hides the status and navigation bars in both portrait and landscape. Any other orientation
     * value leaves the window unchanged.
     */
    public void fullScreen(AppCompatActivity appCompatActivity){
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideStatusBar(appCompatActivity);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            hideStatusBar(appCompatActivity);
        }

    }

    /**
     * Acts on the device-wide music stream, not just the ad. From API 23 ADJUST_MUTE is used, and
     * older versions use setStreamMute.
     */
    private void Mute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            isOpenVolume = false;
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            isOpenVolume = false;
        }
    }
    private void unMute() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            isOpenVolume = true;
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            isOpenVolume = true;
        }
    }

    public void setIsVolume(boolean result){
        isUseMute = result;
    }
    /**
     * With sound on, a tap mutes and shows the mute icon; otherwise it unmutes. LOADED has already
     * muted and left isOpenVolume false, so the first tap turns the sound on.
     */
    private void setMute(){
        if(isOpenVolume){
            Mute();
            imageBtn.setImageBitmap(sMuteBitmap);
        }else{
            unMute();
            imageBtn.setImageBitmap(sUnMuteBitmap);
        }
    }
    private void muteButton(){
        // The button is 100x100 px at the left edge and its icons are scaled to 80x80, which
        // leaves a margin inside the transparent background.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100,100);
        params.gravity = Gravity.LEFT ;
        imageBtn.setLayoutParams(params);
        sMuteBitmap = Bitmap.createScaledBitmap(AdImage.mute(),80,80,true);
        sUnMuteBitmap = Bitmap.createScaledBitmap(AdImage.Unmute(),80,80,true);
        imageBtn.setBackgroundColor(Color.TRANSPARENT);
        // The listener is set through a static method, so each call replaces the previous one. Any
        // non-zero reported volume shows the unmute icon.
        VolumeContentObserver.setVastListener(new VolumeCOListener() {
            @Override
            public void getVolume(int nowVolume) {
                currentVolume = nowVolume;
                if(nowVolume != 0){
                    imageBtn.setImageBitmap(sUnMuteBitmap);
                }else{
                    imageBtn.setImageBitmap(sMuteBitmap);
                }
            }



        });
        // Until the observer reports, currentVolume keeps its last value, 0 on the first run, so
        // the mute icon shows at first.
        if(currentVolume != 0){
            imageBtn.setImageBitmap(sUnMuteBitmap);
        }else{
            imageBtn.setImageBitmap(sMuteBitmap);
        }
        // Keeps the button above the views IMA places in this container.
        imageBtn.bringToFront();
        // Once: each ad of a pod fires STARTED.
        if (imageBtn.getParent() == null) {
            addView(imageBtn,params);
        }
        imageBtn.setOnClickListener(new OnClickListener() {
            @Override

            public void onClick(View v) {
                setMute();
            }
        });
    }

    public void setOnPreRollViewLoaded(PreRollViewLinstener Linstener) {
        this.mPreRollListener = Linstener;
    }


    // Advertising ID
    private String strAndid;

    public void getAndid() {
        // getAdvertisingIdInfo blocks and may not run on the main thread, so it runs in
        // doInBackground. onPostExecute then finishes the URL and sends the request on the main
        // thread.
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
                // Any lookup failure leaves idInfo null, so getId throws a NullPointerException
                // that is caught and leaves "0". A null ID also becomes "0", so the task never
                // returns null.
                String advertId = "0";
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

            protected void onPostExecute(String result) {
                strAndid = result;
                String adID;
                if (strAndid == null) {
                    adID = String.format("&adid=%s", "0");
                } else {
                    adID = String.format("&adid=%s", strAndid);
                }
                // For example, a tag URL ending in "z=123" with ID "abc" becomes
                // "...z=123&adid=abc".
                adTagUrl = adTagUrl + adID;
                requestAds(adTagUrl);
            }
        };
        // Execute task
        task.execute();
    }

    private void feebackEland(int type)
    {
        // eland feeback
        String osVersion = android.os.Build.VERSION.RELEASE;
        String deviceName = android.os.Build.BRAND;
        DeviceInfo dInfo = new DeviceInfo();
        if( strAndid == null)
            strAndid="0";
        WebServiceConnect wsc = new WebServiceConnect(this.getContext(), null);
        WebServiceDO.WebServiceFuncDO wscWSFuncDO = new WebServiceDO().new WebServiceFuncDO();
        wscWSFuncDO.FuncName = "";
        wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;
        if(type == 1){
            wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://dmp.analytics.example/dmpreceiver/viewreceiver?DMP_SR=sdkvendor&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    P.replace(":", ","), strAndid, "0,0", deviceName,osVersion,dInfo.getNetWork(this.getContext()),dInfo.getConnectionPara(this.getContext()).strTcn);
        }else{
            wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://dmp.analytics.example/dmpreceiver/clickreceiver?DMP_SR=sdkvendor&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    P.replace(":", ","), strAndid, "0,0", deviceName,osVersion,dInfo.getNetWork(this.getContext()),dInfo.getConnectionPara(this.getContext()).strTcn);
        }
        List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();
        wscWSFuncDO.lstParams = lstFeebackParams;
        wsc.execute(wscWSFuncDO);

    }



    /**
     * Sends a request through WebServiceConnect with the advertising ID both in the host name and
     * in the bd parameter, plus a fixed t value; the parameter list is empty. strAndid is normally
     * set by getAndid before ads are requested.
     */
    private void feebackChungHwa(){
        if( strAndid == null)
            strAndid="0";
        WebServiceConnect wsc = new WebServiceConnect(this.getContext(), null);
        WebServiceDO.WebServiceFuncDO wscWSFuncDO = new WebServiceDO().new WebServiceFuncDO();
        wscWSFuncDO.FuncName = "";
        wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;
        wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://{0}.t.ssp.telecom.example/pixel?bd={1}&t={2}",strAndid,strAndid,"cfapp");
        List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();
        wscWSFuncDO.lstParams = lstFeebackParams;
        wsc.execute(wscWSFuncDO);
    }

    /**
     * This view is registered on both the loader and the manager, so errors from either arrive
     * here. Nothing is retried; the listener is only told of the failure.
     */
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {

        Log.e(LOGTAG, "Ad_Error_Code: \" " + adErrorEvent.getError().getErrorCode() + " \"");
        Log.e(LOGTAG, "Ad_Error_Message: \" " + adErrorEvent.getError().getMessage() + " \"");

        if(mPreRollListener != null){
            mPreRollListener.onFailedToPreRollAd();
        }


    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // AD_PROGRESS is logged as an empty message rather than its type name.
        Log.i(LOGTAG, adEvent.getType() == AdEvent.AdEventType.AD_PROGRESS ? "" : "Event: " + adEvent.getType());
        switch (adEvent.getType()) {
            case LOADED:

                // The ad starts muted unless isUseMute was cleared. The pixel is sent on every
                // LOADED event, before start() begins playback.
                if(isUseMute)
                    Mute();

                feebackChungHwa();
                mAdsManager.start();
                break;
            case STARTED:
                if (isUseMute) {
                    muteButton();
                }

                break;
            case ALL_ADS_COMPLETED:
                // Nulling the field after destroy makes onVisibilityChanged skip the resume call.
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                break;
            case CONTENT_PAUSE_REQUESTED:


                Log.d(TAG, "isPlay");
                // Marks the ad as on screen, so onVisibilityChanged does not try to resume it.
                mIsAdDisplayed = true;
                break;
            case CONTENT_RESUME_REQUESTED:
                mIsAdDisplayed = false;
                // The stream muted on LOADED is turned on again for the content. Clearing
                // isUseMute stops any later STARTED or LOADED event from muting again or re-adding
                // the button.
                if (isUseMute) {
                    unMute();
                }
                isUseMute = false;
                imageBtn.setVisibility(View.GONE);
                Log.d(TAG, "end");
                // onStartPlayVideo tells the host that content can begin. The manager is destroyed
                // later on ALL_ADS_COMPLETED.
                if (mPreRollListener != null) {
                    mPreRollListener.onStartPlayVideo();
                }
                break;
            case PAUSED:

                Log.d(TAG, "Paused");
                // Clearing the flag lets onVisibilityChanged resume the ad when the view becomes
                // visible again.
                mIsAdDisplayed = false;
                break;


            default:
                break;
        }

    }


    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Setting the flag back to true before resuming keeps repeated VISIBLE events from
        // resuming again. A flag cleared by CONTENT_RESUME_REQUESTED also leads here while the
        // manager still exists.
        if (visibility == View.VISIBLE && !mIsAdDisplayed) {
            mIsAdDisplayed = true;
            if (mAdsManager != null) {
                mAdsManager.resume();
            }
        }
    }



}
