package com.velvozo.ad.Listener;

/**
 * In-content full-screen ad callbacks: loaded, failed to load, tapped.
 */
public interface AdInnerInterstitalViewListener {
    /**
     * All three methods are abstract, so every implementer must supply each one.
     */
    public void onSuccessToInnerFullAd();
    public void onFailToInnerFullAd();
    public void onClickToInnerFullAd();
}
