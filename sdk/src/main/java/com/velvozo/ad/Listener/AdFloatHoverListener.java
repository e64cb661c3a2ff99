package com.velvozo.ad.Listener;

/**
 * Float hover ad callbacks: loaded, failed to load, tapped, closed.
 */
public interface AdFloatHoverListener {
    /**
     * All four methods are abstract, so every implementer must supply each one.
     */
    public void onSuccessToAdFloatHover();
    public void onFailToAdFloatHover();
    public void onClickToAAdFloatHover();
    public void onCloseToAdFloatHover();
}
