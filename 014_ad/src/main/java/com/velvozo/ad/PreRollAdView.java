/*
 * Plays a pre-roll video ad inside a RelativeLayout through the IMA SDK, with a VideoView acting
 * as the ad player. The caller sets a zone with setAdTagUrl and then calls setAdPlay. setAdPlay
 * builds the views and the AdsLoader, fetches the advertising ID on a background thread, appends
 * it to the tag URL and requests ads. The loaded AdsManager sends its events back to this view.
 * The view starts playback, shows a mute button, pauses and resumes on clicks and lifecycle calls,
 * and tears itself down when all ads finish or an error arrives. A Timer polls the VideoView every
 * 250 ms to pass progress to the SDK, and the device's music stream is muted or restored around
 * the ad.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvozo.ad.Listener.PreRollViewLinstener;
import com.velvozo.ad.Listener.VolumeCOListener;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own IMA event and error listener; the host learns the outcome only through the
 * PreRollViewLinstener given to setOnPreRollViewLoaded, via onStartPlayVideo or
 * onFailedToPreRollAd.
 */
@SuppressWarnings("ALL")
public class PreRollAdView extends RelativeLayout implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {
    /**
     * Callbacks the SDK registers through addCallback; every play, pause, resume, end, error and
     * progress notification is sent to each entry in turn.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks = new ArrayList<>(1);

    private static final String TAG = "CFPreRoll";
    private static String LOGTAG = "ImaMessage";
    /**
     * adTagUrl is built by setAdTagUrl and then extended in getAndid with the adid parameter; each
     * completed ID fetch appends one more parameter to the stored value.
     */
    private String adTagUrl, adUrlResponse;
    private AdsLoader mAdsLoader;
    private VideoView adPlayerView;
    private ViewGroup showAdInfo;
    private AdsManager mAdsManager;
    private Timer mTimer;
    /**
     * Set on the first playAd and cleared on ALL_ADS_COMPLETED; while it is false, getAdProgress
     * reports time not ready and restorePosition does not seek.
     */
    private boolean isAdDisplayed;
    private int savedAdPosition;
    private PlaybackState mPlaybackState;
    private PreRollViewLinstener mPreRollListener;
    private AsyncTask xmlTask;
    private String P;
    private PlayMode currentPlayMode = PlayMode.PREROLL;
    private boolean isAdFail;
    /**
     * Records whether the music stream is treated as audible; Mute, unMute and getUserNowVolume
     * set it, and setMute and ALL_ADS_COMPLETED read it to decide what to do next.
     */
    boolean isOpenVolume;
    Bitmap sMuteBitmap;
    Bitmap sUnMuteBitmap;
    /**
     * The CLICKED event sets this so that the next pauseAd acts as a toggle; pause and resume
     * clear it so that lifecycle pauses stay plain pauses.
     */
    boolean isClick = false;
    AudioManager mAudioManager;
    private List impList;
    private ImageButton imageBtn;
    /**
     * Last volume seen, taken either from getUserNowVolume on LOADED or from the observer
     * listener; zero selects the mute icon.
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
     * When true, the ad keeps the user's volume and shows the mute button; when false, LOADED
     * mutes the stream. CONTENT_RESUME_REQUESTED resets it to false.
     */
    boolean isUseMute;
    public void init(Context context) {
        isUseMute = false;
        imageBtn = new ImageButton(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        impList = new ArrayList();
        isAdDisplayed = false;
        mPlaybackState = PlaybackState.STOPPED;
        savedAdPosition = 0;
        isAdFail = false;

        //註冊監聽音量改變
        mSettingsContentObserver = new VolumeContentObserver(
                context,
                new Handler());
    }

    // The observer is registered on the application context while this view is attached.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mSettingsContentObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering before super stops the application context's resolver from keeping a
        // reference to the observer after the view leaves the window.
        getContext().getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        super.onDetachedFromWindow();
    }

    /**
     * Tracks whether the ad should be running: CONTENT_PAUSE_REQUESTED and resume set it,
     * CONTENT_RESUME_REQUESTED and pause clear it, and a click-driven pauseAd flips it.
     */
    private boolean mIsAdDisplayed = true;
    private VolumeContentObserver mSettingsContentObserver;

    //加入Adtag
    public void setAdTagUrl(String zoneID) {
        // The zone ID is concatenated as given. getAndid adds the adid parameter later, so this
        // must be called before setAdPlay.
        adTagUrl = "https://vast.adserver.example/adserver/vast.xml?z=" + zoneID;
    }

    /**
     * required method
     */
    public void setAdPlay(Context context) {
        // setupAdsLoader runs first because the request issued when the ID fetch completes needs
        // mSdkFactory and mAdsLoader to exist.
        currentPlayMode = PlayMode.PREROLL;
        setupAdsLoader(context);
        getAndid();
    }

    private void startTracking() {
        // The early return stops a second Timer from starting when playAd or a click-resume calls
        // this while tracking is already active.
        if (mTimer != null) {
            return;
        }
        mTimer = new Timer();
        TimerTask updateTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, and progress is sent only while the VideoView
                // reports that it is playing.
                for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacks) {
                    try {
                        if (null != adPlayerView && adPlayerView.isPlaying()) {
                            VideoProgressUpdate vp = mVideoAdPlayer.getAdProgress();
                            if (null != vp) {
                                callback.onAdProgress(mAdMediaInfo, vp);
                            } else {
                                stopTracking();
                                mPlaybackState = PlaybackState.STOPPED;
                                callback.onError(mAdMediaInfo);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopTracking();
                        mPlaybackState = PlaybackState.STOPPED;
                        callback.onError(mAdMediaInfo);
                    }
                }
            }
        };

        int initialDelayMs = 250;
        int pollingTimeMs = 250;
        // The first run comes after 250 ms and later runs every 250 ms; pollingTimeMs is passed as
        // the delay and initialDelayMs as the period.
        mTimer.schedule(updateTimerTask, pollingTimeMs, initialDelayMs);
    }

    private void stopTracking() {
        if (mTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is nulled and
            // startTracking creates a fresh one.
            mTimer.cancel();
            mTimer = null;
        }
    }

    private ImaSdkFactory mSdkFactory;

    // 初始化
    public void setupAdsLoader(Context context) {
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams vl = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        vl.addRule(RelativeLayout.CENTER_IN_PARENT);

        adPlayerView = new VideoView(context);
        showAdInfo = new RelativeLayout(context);
        this.setBackgroundColor(Color.BLACK);
        this.addView(showAdInfo, rl);
        this.addView(adPlayerView, vl);
        // showAdInfo is added first and the video second; bringing them forward in this order
        // leaves the SDK's ad UI container above the video.
        this.bringToFront();
        adPlayerView.bringToFront();
        showAdInfo.bringToFront();

        mVideoAdPlayer = new VideoAdPlayer() {

            @Override
            public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
                // Every later callback reports this stored mAdMediaInfo rather than the argument
                // it receives.
                mAdMediaInfo = adMediaInfo;
                adPlayerView.setVideoPath(adMediaInfo.getUrl());
            }

            @Override
            public void playAd(AdMediaInfo adMediaInfo) {
                startTracking();
                if (!isAdDisplayed) {
                    isAdDisplayed = true;

                }
                adPlayerView.start();
                for (VideoAdPlayer.VideoAdPlayerCallback adcallback : adCallbacks) {
                    adcallback.onPlay(mAdMediaInfo);
                }
                mPlaybackState = PlaybackState.PLAYING;
            }

            @Override
            public void pauseAd(AdMediaInfo adMediaInfo) {
                // After a click, the SDK's pause request becomes a toggle. If the ad is marked
                // displayed, it pauses and reports onPause; otherwise it restarts playback and
                // tracking and reports onResume. isClick is then cleared, so each click toggles
                // only once.
                if (isClick) {
                    if (mIsAdDisplayed) {
                        mIsAdDisplayed = false;
                        stopTracking();
                        adPlayerView.pause();
                        mPlaybackState = PlaybackState.PAUSED;
                        for (VideoAdPlayer.VideoAdPlayerCallback adcallback : adCallbacks) {
                            adcallback.onPause(mAdMediaInfo);
                        }
                    } else {
                        mIsAdDisplayed = true;
                        startTracking();
                        adPlayerView.start();
                        mPlaybackState = PlaybackState.PLAYING;
                        for (VideoAdPlayer.VideoAdPlayerCallback adcallback : adCallbacks) {
                            adcallback.onResume(mAdMediaInfo);
                        }
                    }
                    isClick = false;
                } else {
                    // Without a prior click, the request is always a plain pause with tracking
                    // stopped.
                    stopTracking();
                    adPlayerView.pause();
                    mPlaybackState = PlaybackState.PAUSED;
                    for (VideoAdPlayer.VideoAdPlayerCallback adcallback : adCallbacks) {
                        adcallback.onPause(mAdMediaInfo);
                    }
                }
            }

            @Override
            public void stopAd(AdMediaInfo adMediaInfo) {
                stopTracking();
                adPlayerView.stopPlayback();
                mPlaybackState = PlaybackState.STOPPED;
            }

            @Override
            public void release() {

            }

            @Override
            public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                adCallbacks.add(videoAdPlayerCallback);
            }

            @Override
            public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                adCallbacks.remove(videoAdPlayerCallback);
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                try {
                    // Before the first playAd, or while the VideoView still reports a duration of
                    // 0 or less, the SDK receives VIDEO_TIME_NOT_READY instead of a zero-length
                    // progress.
                    if (!isAdDisplayed || adPlayerView.getDuration() <= 0) {
                        return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                    }
                    // While the state is STOPPED the duration is reported as 0; for example, a
                    // position of 5000 ms gives the progress (5000, 0).
                    return new VideoProgressUpdate(
                            adPlayerView.getCurrentPosition(),
                            (mPlaybackState == PlaybackState.STOPPED)
                                    ? 0
                                    : adPlayerView.getDuration());
                } catch (Exception e) {
                    Log.d(TAG, "Exception");
                    e.printStackTrace();
                    // The timer task turns this null into an onError for every callback.
                    return null;
                }
            }

            @Override
            public int getVolume() {
                // Returns the music stream volume as a percentage from 0 to 100.
                return getUserNowVolume();
            }
        };

        adPlayerView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Resetting the MediaPlayer and reattaching the VideoView's surface lets the same
                // view load the next ad path, and onEnded lets the SDK move on.
                mediaPlayer.reset();
                mediaPlayer.setDisplay(adPlayerView.getHolder());
                mPlaybackState = PlaybackState.STOPPED;
                for (VideoAdPlayer.VideoAdPlayerCallback adcallback : adCallbacks) {
                    adcallback.onEnded(mAdMediaInfo);
                }
            }
        });

        adPlayerView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mPlaybackState = PlaybackState.STOPPED;
                for (VideoAdPlayer.VideoAdPlayerCallback adcallback : adCallbacks) {
                    adcallback.onError(mAdMediaInfo);
                }
                // Returning true marks the error as handled, so the VideoView shows no error
                // dialog of its own and the completion listener does not fire.
                return true;
            }
        });

        // The container links the SDK's ad UI to showAdInfo and its playback to mVideoAdPlayer;
        // the loader built from it sends the request in requestAds.
        AdDisplayContainer adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(
                showAdInfo, mVideoAdPlayer);
        mSdkFactory = ImaSdkFactory.getInstance();
        ImaSdkSettings mSdkSettings = mSdkFactory.createImaSdkSettings();
        mAdsLoader = mSdkFactory.createAdsLoader(context, mSdkSettings, adDisplayContainer);
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                // The manager reports both events and errors to this view, and init starts the
                // load that later produces the LOADED event handled in onAdEvent.
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                mAdsManager.addAdErrorListener(PreRollAdView.this);
                mAdsManager.addAdEventListener(PreRollAdView.this);
                mAdsManager.init();
            }
        });
    }


    /**
     * Called only from getAndid's onPostExecute, after the adid has been added to the URL.
     */
    private void requestAds(String url) {
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(url);
        mAdsLoader.requestAds(request);
    }

    //全螢幕
    private void hideStatusBar(AppCompatActivity appCompatActivity) {
        // Both helpers leave the action bar alone where the activity's theme has none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            appCompatActivity.getWindow().getDecorView()
                    .setSystemUiVisibility(SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN);
            if (appCompatActivity.getSupportActionBar() != null) appCompatActivity.getSupportActionBar().hide();
        }
    }

    //恢復全螢幕
    private void showStatusBar(AppCompatActivity appCompatActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            appCompatActivity.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
            if (appCompatActivity.getSupportActionBar() != null) appCompatActivity.getSupportActionBar().show();
        }
    }

    public void fullScreen(AppCompatActivity appCompatActivity) {
        // Landscape hides the system bars and action bar, portrait restores them, and any other
        // orientation leaves them unchanged.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //橫向
            hideStatusBar(appCompatActivity);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //直向
            showStatusBar(appCompatActivity);
        }
    }

    private enum PlaybackState {
        STOPPED,
        PAUSED,
        PLAYING,
    }

    /**
     * 音量 抓使用者現在的音量
     */

    private int getUserNowVolume() {
        // Worked example: with a current volume of 7 and a maximum of 15, 7 / 15 × 100 gives
        // 46.67, truncated to 46. A maximum of 0 or less returns 0 and marks the volume as closed.
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            double streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            double streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (streamVolumeMax <= 0) {
                isOpenVolume = false;
                return 0;
            } else {
                isOpenVolume = true;
            }
            return (int) ((streamVolumeCurrent / streamVolumeMax) * 100f);
        }
        return 0;
    }

    /**
     * make a mute
     */

    private void Mute() {
        // API 23 and above mute with ADJUST_MUTE, while older versions use setStreamMute; either
        // branch records the new state in isOpenVolume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            isOpenVolume = false;
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            isOpenVolume = false;
        }
    }

    /**
     * make a unmute
     */
    private void unMute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            isOpenVolume = true;
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            isOpenVolume = true;

        }
    }

    public void setIsVolume(boolean result) {
        isUseMute = result;
    }

    private void setMute() {
        // Toggles from the recorded state and shows the icon that matches the new state.
        if (isOpenVolume) {
            Mute();
            imageBtn.setImageBitmap(sMuteBitmap);
        } else {
            unMute();

            imageBtn.setImageBitmap(sUnMuteBitmap);
        }
    }

    /**
     * 將 MuteButton 放入廣告畫面
     */


    private void muteButton() {
        // The icons are scaled to 80×80 inside a 100×100 button placed at the left.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        params.gravity = Gravity.LEFT;
        imageBtn.setLayoutParams(params);
        sMuteBitmap = Bitmap.createScaledBitmap(AdImage.mute(), 80, 80, true);
        sUnMuteBitmap = Bitmap.createScaledBitmap(AdImage.Unmute(), 80, 80, true);
        imageBtn.setBackgroundColor(Color.TRANSPARENT);

        // The listener is set through a static method on VolumeContentObserver, so volume changes
        // the observer reports keep the icon in step while the ad plays.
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

        // The initial icon comes from the volume captured on LOADED, or from the last observer
        // report.
        if (currentVolume != 0) {
            imageBtn.setImageBitmap(sUnMuteBitmap);

        } else {
            imageBtn.setImageBitmap(sMuteBitmap);
        }
        imageBtn.bringToFront();
        imageBtn.setVisibility(VISIBLE);

        // The button is detached from any earlier parent first, because addView throws when a
        // child already has one, and STARTED can run this more than once.
        if (imageBtn.getParent() != null) {
            ViewGroup viewGroup = (ViewGroup) imageBtn.getParent();
            viewGroup.removeView(imageBtn);
        }
        addView(imageBtn, params);
        imageBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMute();
            }
        });
    }


    /*
     * 廣告影片模式
     * */
    private enum PlayMode {
        PREROLL,
    }

    /**
     * Failures are reported, and the view torn down on onAdError, only when this listener has been
     * set.
     */
    public void setOnPreRollViewLoaded(PreRollViewLinstener Linstener) {
        mPreRollListener = Linstener;
    }

    private AdMediaInfo mAdMediaInfo;
    private VideoAdPlayer mVideoAdPlayer;
    private String strAndid;

    public void getAndid() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // The lookup blocks, so it runs in doInBackground off the UI thread.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Any failure leaves the ID as "0": when an exception leaves adInfo null, getId
                // throws the caught NullPointerException, and a null ID is replaced as well.
                String id = "0";
                try {
                    id = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (id == null) id = "0";
                return id;
            }

            @Override
            protected void onPostExecute(String id) {
                strAndid = id;
                String adIDParam;
                if (strAndid == null) {
                    adIDParam = String.format("&adid=%s", "0");
                } else {
                    adIDParam = String.format("&adid=%s", strAndid);
                }
                // This appends to the stored URL, so each run adds one more adid parameter; the ad
                // request is sent immediately afterwards.
                adTagUrl += adIDParam;
                requestAds(adTagUrl);

            }
        };
        task.execute();
    }

    private void feebackChungHwa() {
        // The ID falls back to "0" when no fetch has completed. The URL uses it twice, once raw
        // and once through AdManage.setCHTHashid36, and AdManage.feebackURL sends the request.
        if (strAndid == null) strAndid = "0";
        AdManage.feebackURL feedBack = new AdManage.feebackURL();
        feedBack.setAdid(strAndid);
        String feedBackUrl = MessageFormat.format("https://{0}.t.ssp.hinet.net/dot?bd={1}&t={2}",
                AdManage.setCHTHashid36(strAndid), strAndid, "953616");
        feedBack.execute(feedBackUrl);
    }

    /**
     * onAdError 發生錯誤
     */

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.e(LOGTAG, "Ad_Error_Code: \" " + adErrorEvent.getError().getErrorCode() + " \"");
        Log.e(LOGTAG, "Ad_Error_Message: \" " + adErrorEvent.getError().getMessage() + " \"");

        // Without a listener the error is only logged, and the view stays visible with its
        // children in place.
        if (mPreRollListener != null) {
            isAdFail = true;
            mPreRollListener.onFailedToPreRollAd();
            removeAllViews();
            setVisibility(GONE);
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        try {
            switch (adEvent.getType()) {
                case LOADED:
                    setVisibility(VISIBLE);
                    //有廣告就去抓音量

                    if (isUseMute) currentVolume = getUserNowVolume();
                    else Mute();

                    //中華回報
                    feebackChungHwa();

                    // Without a manager the ad cannot start, so the view is closed and the failure
                    // reported, again only when a listener is set.
                    if (null != mAdsManager) {
                        mAdsManager.start();
                    } else {
                        if (mPreRollListener != null) {
                            closePrerollVideo();
                            isAdFail = true;
                            mPreRollListener.onFailedToPreRollAd();
                        }
                    }
                    break;
                case STARTED:
                    // With the mute option the button is built and added here; otherwise only the
                    // existing button's visibility and order are set.
                    if (isUseMute) muteButton();
                    else {
                        imageBtn.setVisibility(VISIBLE);
                        imageBtn.bringToFront();
                    }
                    break;
                case CONTENT_PAUSE_REQUESTED:
                    // Marks the ad as running, so the first lifecycle pause or click toggle will
                    // pause it.
                    mIsAdDisplayed = true;
                    break;
                case CONTENT_RESUME_REQUESTED:
                    mIsAdDisplayed = false;
                    // Without the mute option LOADED muted the stream, so the content gets its
                    // sound back. Clearing isUseMute here means the next ad plays muted unless
                    // setIsVolume(true) is called again. onStartPlayVideo is skipped once a
                    // failure has been reported.
                    if (!isUseMute) unMute();
                    isUseMute = false;
                    imageBtn.setVisibility(GONE);
                    if (null != mPreRollListener && !isAdFail) {
                        mPreRollListener.onStartPlayVideo();
                    }
                    break;
                case CLICKED:
                    isClick = true;
                    break;
                case ALL_ADS_COMPLETED:
                    // Destroys the manager, releases the loader, restores or keeps muting sound
                    // according to isOpenVolume, and hides the view; the host's content start was
                    // already signalled at CONTENT_RESUME_REQUESTED.
                    isAdDisplayed = false;
                    if (mAdsManager != null) {
                        mAdsManager.destroy();
                        mAdsManager = null;
                    }
                    mAdsLoader.release();

                    if (isOpenVolume) unMute();
                    else Mute();

                    removeAllViews();
                    setVisibility(GONE);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception while handling an event closes the ad, and a failure is reported when
            // a listener is set.
            e.printStackTrace();
            closePrerollVideo();
            if (mPreRollListener != null) {
                isAdFail = true;
                mPreRollListener.onFailedToPreRollAd();
            }
        }
    }

    /**
     * Saved on pause so that resume can seek back to the same millisecond.
     */
    private void savePosition() {
        if (adPlayerView != null) {
            savedAdPosition = adPlayerView.getCurrentPosition();
        }
    }

    private void restorePosition() {
        // Seeks only after an ad has played; savedAdPosition starts at 0 in init.
        if (isAdDisplayed) {
            adPlayerView.seekTo(savedAdPosition);
        }
    }

    public void pause() {
        // Clearing isClick means a pauseAd reached through the manager from here is a plain pause
        // rather than a click toggle.
        isClick = false;
        savePosition();
        if (mIsAdDisplayed) {
            mIsAdDisplayed = false;
            if (null != mAdsManager) {
                mAdsManager.pause();
            }
        }
    }

    public void resume() {
        isClick = false;
        restorePosition();
        // The mIsAdDisplayed guard stops repeated resume calls from resuming the manager twice;
        // pause uses the same flag the opposite way.
        if (!mIsAdDisplayed) {
            mIsAdDisplayed = true;
            if (null != mAdsManager) {
                mAdsManager.resume();
            }
        }
    }

    public void closePrerollVideo() {
        // The loader is released only when a manager existed; removeAllViews then drops the video
        // view, the ad UI container and the mute button.
        if (null != mAdsManager) {
            mAdsManager.destroy();
            mAdsManager = null;
            mAdsLoader.release();
        }
        if (null != mVideoAdPlayer) {
            mVideoAdPlayer.release();
        }
        removeAllViews();
    }
}
