package com.velvozo.ad.Listener;

import com.velvozo.ad.WebServiceDO;

/**
 * Callback for an ad request, receiving either the parsed result object or the URL whose request
 * failed.
 */
public interface AdManageListener {
	public void  getJsonObj(WebServiceDO.ResultDO resultDO);
	public void  getOnRequestErrorURL(String URL);
}
