/*
 * Stand-in for the IMA SDK (an ad SDK, not served): only the members that PreRollAdView calls.
 * It fetches nothing: the ads loader reads the VAST text it is handed and reports an ads manager,
 * or an ad error; the manager reports its ad events as it is started and as its ad ends.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {
    private final AdDisplayContainer container;
    private final String mediaFile;
    private final long durationMillis;
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            setClickable(false);
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }
    };

    AdsManager(AdDisplayContainer container, String mediaFile, long durationMillis) {
        this.container = container;
        this.mediaFile = mediaFile;
        this.durationMillis = durationMillis;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void init() {
        fire(AdEvent.AdEventType.LOADED);
    }

    /** Plays the ad: a tap on the ad container while it plays is a click; it ends after its duration. */
    public void start() {
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        fire(AdEvent.AdEventType.STARTED);
        setClickable(true);
        // No video plays, unlike IMA. The ad ends when this timer for the VAST Duration runs out,
        // or at once if the Duration was 0.
        handler.postDelayed(end, durationMillis);
    }

    /** Nothing pauses the ad here, so there is nothing to resume. */
    public void resume() {
    }

    public void destroy() {
        handler.removeCallbacks(end);
        setClickable(false);
        eventListeners.clear();
        errorListeners.clear();
    }

    private void setClickable(boolean clickable) {
        ViewGroup view = container == null ? null : container.getAdContainer();
        if (view == null) {
            return;
        }
        view.setOnClickListener(clickable ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fire(AdEvent.AdEventType.CLICKED);
            }
        } : null);
    }

    private void fire(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
            listener.onAdEvent(event);
        }
    }
}
