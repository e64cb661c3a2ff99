package com.velvozo.ad.Listener;

/**
 * Bottom ad callbacks: loaded, failed to load, tapped, closed.
 */
public interface AdBottomListener {
    /**
     * All four methods are abstract, so every implementer must supply each one.
     */
    public void OnAdBottomLoadSuccess();
    public void OnAdBottomLoadFail();
    public void OnAdBottomClick();
    public void OnAdBottomClose();
}
