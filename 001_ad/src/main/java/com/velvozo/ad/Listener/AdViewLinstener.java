package com.velvozo.ad.Listener;

/**
 * 旗帜广告监听
 * 
 * 
 *
 */
public interface AdViewLinstener {

	
	/**
	 * Banner ad listener: exactly one of these reports the outcome of loading the view.
	 */
	public void OnAdViewLoadSuccess();
	public void OnAdViewLoadFail();
	
}
