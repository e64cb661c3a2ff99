/*
 * Stand-in for the IMA SDK (an ad SDK, not served): only the members that PreRollAdView calls.
 * It fetches nothing: the ads loader reads the VAST text it is handed and reports an ads manager,
 * or an ad error; the manager reports its ad events as it is started and as its ad ends.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

public class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public AdsLoader createAdsLoader(Context context) {
        // The context is ignored here, unlike IMA's loader.
        return new AdsLoader();
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer();
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }
}
