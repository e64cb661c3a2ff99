package com.velvozo.ad.Listener;

/**
 * Callback contract for maglev ads: loaded, failed to load, tapped, closed.
 */
public interface AdMaglevListener {
    /**
     * All four methods are abstract, so every implementer must supply each one.
     */
    public void onSuccessToAdMaglev();
    public void onFailToAdMaglev();
    public void onClickToAdMaglev();
    public void onCloseToAdMaglev();
}
