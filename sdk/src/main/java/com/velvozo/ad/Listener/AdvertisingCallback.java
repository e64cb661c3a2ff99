package com.velvozo.ad.Listener;

/**
 * Receives the advertising id that UserInfo looked up, or "0" when it could not be had.
 */
public interface AdvertisingCallback {
    public void result(String advertisingId);
}
