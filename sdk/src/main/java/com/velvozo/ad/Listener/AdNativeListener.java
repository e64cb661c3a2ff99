/*
 * Callbacks for a native ad load: an ID string, the loaded ad, failure, and clicks.
 */
package com.velvozo.ad.Listener;

import com.velvozo.ad.CFNativeAd;

public interface AdNativeListener {
	public void getFBNativeID(String ID);
	public void  onNativeAdResult(CFNativeAd NativeAd);
	public void  onNativeAdOnFailed();
	public void  onNativeAdClick();
}
