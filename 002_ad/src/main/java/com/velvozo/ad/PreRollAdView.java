/*
 * Shows an IMA pre-roll video ad inside this layout and tells a listener when the host content
 * should start or when the ad failed. The caller sets a zone through setAdTagUrl, then calls
 * setAdPlay, which builds the loader and sends the request; the loaded AdsManager then drives
 * onAdEvent. With the mute option on, the music stream is muted at LOADED and a toggle button
 * appears at STARTED. The stream is unmuted when content resume is requested, or on an error once
 * the manager exists. A VolumeContentObserver, registered only while attached, reports volume
 * changes so the button icon follows the system volume.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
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

/**
 * the PreRollAdView
 *
 */
public class PreRollAdView extends RelativeLayout implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {
    
	private AdsLoader mAdsLoader;
	private ImaSdkFactory mSdkFactory;
	private String adTagUrl;
	private static final String TAG = "CFPreRoll";
	private AdsManager mAdsManager;
	/**
	 * Starts true, so a visibility change does not call resume before the ad manager has reported
	 * a pause or the end of the ad.
	 */
	private boolean mIsAdDisplayed = true;
	private VolumeContentObserver mSettingsContentObserver;
	private static String LOGTAG = "ImaExample";
	private ImageButton imageBtn;
	
	AudioManager mAudioManager;
	/**
	 * Controls whether the ad plays muted and shows the toggle button. init sets it true, and it
	 * is cleared once content resume is requested, so later events in this view no longer mute,
	 * unmute or add the button.
	 */
	boolean isUseMute;
	Bitmap sMuteBitmap;
	Bitmap sUnMuteBitmap;
	
	/**
	 * Tracks this view's own last mute or unmute call, not the system volume; it starts false and
	 * decides what a button click does.
	 */
	boolean isOpenVolume;
	/**
	 * Last music volume reported by the observer; it stays 0 until a change is observed, so the
	 * button first shows the mute icon.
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
     * Only prepares objects; nothing is loaded or registered until the view is attached and
     * setAdPlay is called.
     */
    public void init(Context context) {
    
    	isUseMute = true;
    	
    	imageBtn = new ImageButton(context);
    	
    	mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	
        mSettingsContentObserver = new VolumeContentObserver(
        		context, new Handler());

    }

    // The observer is registered on the application context while this view is attached.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mSettingsContentObserver);
    }

    /**
     * Unregisters before the superclass detaches, pairing with onAttachedToWindow so the observer
     * does not stay on the application context after the view goes away.
     */
    @Override
    protected void onDetachedFromWindow() {
        getContext().getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        super.onDetachedFromWindow();
    }
    
    //設定廣告的zone id

    public void setAdTagUrl(String zoneID) {
    	// The zone id is appended as the z query parameter. This must run before setAdPlay,
    	// otherwise the request carries a null tag URL.
    	adTagUrl = "https://vast.doublemax.net/adserver/vast.xml?z=" + zoneID;
    }
    
    /**
     * 廣告的呼叫位置
     */
    
    public void setAdPlay(Context context) {
     	// setupAdsLoader must come first because requestAds uses the factory and loader it
     	// creates; each call builds a new loader.
     	setupAdsLoader(context);
     	requestAds();
     	
     }
    
    public void setupAdsLoader(Context context) {
        mSdkFactory = ImaSdkFactory.getInstance();
        mAdsLoader = mSdkFactory.createAdsLoader(context);
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                // The manager is kept for onAdEvent, onAdError and onVisibilityChanged; init makes
                // it load and later fire LOADED, which starts playback.
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                mAdsManager.addAdErrorListener(PreRollAdView.this);
                mAdsManager.addAdEventListener(PreRollAdView.this);
                mAdsManager.init();
            }
        });
    }
    
    private void requestAds() {
        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        // This view itself is the container the SDK draws the ad into.
        adDisplayContainer.setAdContainer(this);

        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(adDisplayContainer);

        mAdsLoader.requestAds(request);
    }
    
    private void hideStatusBar(AppCompatActivity appCompatActivity) {
        // This snippet hides the system bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            appCompatActivity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().hide();
            }
        }
    }

    private void showStatusBar(AppCompatActivity appCompatActivity) {
        // Shows the system bars by removing all the flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            appCompatActivity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_VISIBLE);
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().show();
            }
        }
    }

    /**
     * onConfigurationChanged media path
     * @param appCompatActivity
     */
    public void fullScreen(AppCompatActivity appCompatActivity) {
        // Landscape and portrait both hide the system bars and action bar; any other orientation
        // value leaves them unchanged.
        if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            hideStatusBar(appCompatActivity);
        } else if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            hideStatusBar(appCompatActivity);
        }
    }
    
    private void Mute(){
    	
    	// Both branches mute only STREAM_MUSIC and pass no UI flags, so the system volume panel is
    	// not shown.
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
     		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
     		isOpenVolume = false;
     	}else{
     		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
     		isOpenVolume = false;
     	}
    	
    }
    private void unMute(){
    	
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
     		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
     		isOpenVolume = true;
     	}else{
     		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
     		isOpenVolume = true;
     	}
    	
    }
    
    /**
     * 如果要做廣告的靜音切換請用setIsVolume(true)
     * 如果要取消廣告的靜音切換請用setIsVolume(false)
     */
    public void setIsVolume(boolean result){
    	
    	isUseMute = result;
    	
    }
    
    /**
     * when user click muteButton will trigger setMute
     */
    private void setMute(){
    	
    	// Toggles from the recorded isOpenVolume. After LOADED has muted (false), the first click
    	// unmutes and shows the unmute icon.
    	if(isOpenVolume){
    		Mute();
    		imageBtn.setImageBitmap(sMuteBitmap);
    	}else{
    		unMute();
    		imageBtn.setImageBitmap(sUnMuteBitmap);
    	}

    }
    
    /*
     * this imageButton can mute all videos for pre-roll ads
     */
    private void muteButton(){
    	
    	// A 100x100 button holding an 80x80 icon, placed at the left edge.
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                100, 100);
    	params.gravity = Gravity.LEFT;
    	
    	imageBtn.setLayoutParams(params);
    	
    	sMuteBitmap = Bitmap.createScaledBitmap(AdImage.mute(),80,80,true);

    	
    	sUnMuteBitmap = Bitmap.createScaledBitmap(AdImage.Unmute(),80,80,true);
    	
    	imageBtn.setBackgroundColor(Color.TRANSPARENT);
    	
    	// The static listener is replaced on every call, so only the most recent view receives
    	// volume changes. A volume of 0 shows the mute icon, and any other value shows the unmute
    	// icon.
    	VolumeContentObserver.setVastListener(new VolumeCOListener() {
			
			@Override
			public void getVolume(int volume) {
	
				currentVolume = volume;
		    	
				if(volume != 0){
					imageBtn.setImageBitmap(sUnMuteBitmap);
				}else{
					imageBtn.setImageBitmap(sMuteBitmap);
				}

			}
		});
    	
    	if(currentVolume != 0 ){
    		imageBtn.setImageBitmap(sUnMuteBitmap);
    	}else{
    		imageBtn.setImageBitmap(sMuteBitmap);
    	}
    	
        imageBtn.bringToFront();
    	// muteButton runs on every STARTED event, so with several ads the button would otherwise
    	// be added more than once; this check adds it only the first time.
    	if(imageBtn.getParent() == null){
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
     * 如果要在程式呼叫廣告要主動的關閉播放器要做的事請在onPrerollViewListener呼叫onFailedToPreRollAd
     * @param Linstener
     */
    
    public void setOnPreRollViewLoaded(PreRollViewLinstener Linstener){
    	
    	mPreRollListener = Linstener;

    }
    
    @Override
	public void onAdEvent(AdEvent adEvent) {

        Log.i(LOGTAG, "Event: " + adEvent.getType());

        // These are the suggested event types to handle. For full list of all ad event
        // types, see the documentation for AdEvent.AdEventType.
        switch (adEvent.getType()) {
            case LOADED:
                // AdEventType.LOADED will be fired when ads are ready to be played.
                // AdsManager.start() begins ad playback. This method is ignored for VMAP or
                // ad rules playlists, as the SDK will automatically start executing the
            	// playlist.

            	if(isUseMute){
            		Mute();
            	}
            	
                // start comes after the optional mute so the ad does not begin with sound.
                mAdsManager.start();

                break;
            case CONTENT_PAUSE_REQUESTED:
        		
                Log.d(TAG, "isPlay");
                // AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video
                // ad is played.
                mIsAdDisplayed = true;
                break;
            case CONTENT_RESUME_REQUESTED:
                // AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad is completed
                // and you should start resume your content.
                mIsAdDisplayed = false;
                // Unmutes only when this view muted at LOADED. isUseMute is then cleared and the
                // button hidden, and after that the listener is told to start the content video.
                if(isUseMute){
                	unMute();
                }
                isUseMute = false;
            	imageBtn.setVisibility(View.GONE);
                Log.d(TAG, "end");
        		if(mPreRollListener != null)mPreRollListener.onStartPlayVideo();

                break;
            case PAUSED:
                // AdEventType.PAUSED is fired when the ad is paused.
                Log.d(TAG, "Paused");
                // Marks the ad as not displayed so onVisibilityChanged resumes it when the view
                // becomes visible again.
                mIsAdDisplayed = false;
                break;
            case ALL_ADS_COMPLETED:
                // AdEventType.ALL_ADS_COMPLETED is fired when all the ads are
                // completed.
                if (mAdsManager != null) {
                    // The manager is destroyed and cleared, which also stops onVisibilityChanged
                    // and onAdError from using it afterwards.
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                break;
            case STARTED:
            	
            	if(isUseMute){
            		muteButton();
            	}
            	
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.e(LOGTAG, "Ad Error: " + adErrorEvent.getError().getMessage());
        // An error from the ads manager comes after LOADED has muted the stream.
        if(isUseMute && mAdsManager != null){
        	unMute();
        }
        // The failure listener is called for every error, from the loader or the manager, whether
        // or not the stream was unmuted.
        if(mPreRollListener != null)mPreRollListener.onFailedToPreRollAd();
    }
    
    
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Resumes only when the view becomes visible after a pause or ad end marked the ad as not
        // displayed, and while the manager still exists. Setting the flag first prevents a second
        // resume on the next visibility change.
        if (visibility == VISIBLE && !mIsAdDisplayed && mAdsManager != null) {
            mIsAdDisplayed = true;
            mAdsManager.resume();
        }
        
    }
    
}
