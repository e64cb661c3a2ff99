package com.velvozo.ad.Listener;

/**
 * Pre-roll callbacks: the ad has ended and the content video may start, or no ad could be played.
 */
public interface PreRollViewLinstener {
    /**
     * PreRollAdView calls onStartPlayVideo on CONTENT_RESUME_REQUESTED and onFailedToPreRollAd on
     * every onAdError call.
     */
    public void onStartPlayVideo();
    public void onFailedToPreRollAd();
}
