/*
 * Declares five no-argument, no-result callbacks that an implementing class supplies to receive
 * floating video ad events.
 */
package com.velvozo.ad.Listener;

public interface AdFloatVideoListener {
    public void onSuccessToAdFloatVideo();
    public void onFailToAdFloatVideo();
    public void onClickToAdFloatVideo();
    public void onCloseToAdFloatVideo();
    public void onFloatVideoEnd();
}
