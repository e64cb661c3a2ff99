package com.velvozo.ad.Listener;

/**
 * 旗帜广告监听
 * 
 * 
 *
 */
public interface AdViewListener {

	
	/**
	 * Banner ad listener: exactly one of the first two reports the outcome of loading the view;
	 * OnAdViewClickToAd reports a tap that opened the ad's link.
	 */
	public void OnAdViewLoadSuccess();
	/**
	 * An implementer has to define all three methods, including callbacks it does not use.
	 */
	public void OnAdViewLoadFail();
	public void OnAdViewClickToAd();
	
}
