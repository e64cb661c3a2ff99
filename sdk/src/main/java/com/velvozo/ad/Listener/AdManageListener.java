package com.velvozo.ad.Listener;

import com.velvozo.ad.WebServiceDO;

/**
 * Callback for an ad request. AdManage.webserviceConnect hands over the response text;
 * AdManage.AdRequest hands over the parsed ad with the advertising id it sent, or a parsed
 * third-party tracking list. Both report the URL of a failed request. A caller overrides the
 * forms that its request gives.
 */
public interface AdManageListener {
	public default void  getJsonObj(String result) {
	}
	public default void  getJsonObj(WebServiceDO.ResultDO resultDO, String adid) {
	}
	public default void  getThirdPartyJsonObj(WebServiceDO.thirdPartyItem thirdPartyItem) {
	}
	public void  getOnRequestErrorURL(String URL);
}
