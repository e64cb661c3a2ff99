/*
 * Stand-in for the IMA SDK (an ad SDK, not served): only the members that PreRollAdView calls.
 * It fetches nothing: the ads loader reads the VAST text it is handed and reports an ads manager,
 * or an ad error; the manager reports its ad events as it is started and as its ad ends.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    public enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, STARTED, PAUSED, CLICKED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    private final AdEventType type;

    AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }
}
