package com.velvozo.ad.Listener;

/**
 * Full-screen ad callbacks: loaded, failed to load, tapped, closed.
 */
public interface AdInterstitialListener {
    /**
     * All four methods are abstract, so every implementer must supply each one.
     */
    public void onSuccessToFullAd();
    public void onFailToFullAd();
    public void onClickToFullAd();
    public void onCloseFullAd();
}
