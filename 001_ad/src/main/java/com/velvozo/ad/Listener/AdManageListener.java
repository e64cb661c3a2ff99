package com.velvozo.ad.Listener;

/**
 * Callback for an ad request, receiving either the response text or the URL whose request failed.
 */
public interface AdManageListener {
	public void  getJsonObj(String result);
	public void  getOnRequestErrorURL(String URL);
}
