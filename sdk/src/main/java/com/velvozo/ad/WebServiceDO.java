/*
 * Holds the SDK's shared constants and plain data holders for talking to the ad server. These are
 * the version string, endpoint URL templates with {n} placeholders, feedback type names, and the
 * classes that describe a call, its result and the ad item it carries. The call description lists
 * its query parameters as Apache HTTP name-value pairs.
 */
package com.velvozo.ad;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class WebServiceDO {

	/**
	 * DeviceInfo sends this as the "v=" request parameter.
	 */
	public static final String VERSION = "3.9.1";

	/**
	 * Ends with an open "z=" parameter, so its value is appended straight onto the string.
	 */
	public static final String SERVER_URL = "https://ad.adserver.example/adserver/app.json?z=";

	public static final String SERVER_FEEBACK_URL = "http://cf.delivery.example/delivery/?{0}&p={1}&device=android";

	/**
	 * Placeholder {2} comes before {1} in the text, so arguments bind by index rather than by
	 * order of appearance.
	 */
	public static final String SERVER_FEEBACK_APP_TRACK_URL = "http://cf.delivery.example/delivery/?apptrack&p={0}&deviceId={2}&plat=Android&v={1}";
	// DMP partner feedback
	public static final String SERVER_FEEBACK_ELAND_1_URL = "https://dmp.partner.example/dmpreceiver/viewreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}";
	/**
	 * Takes the same seven placeholders as the view receiver above, aimed at the click receiver
	 * path.
	 */
	public static final String SERVER_FEEBACK_ELAND_2_URL = "https://dmp.partner.example/dmpreceiver/clickreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}";

	/**
	 * {0} sits inside the host name, so its value becomes a subdomain.
	 */
	public static final String SERVER_FEEBACK_CHNGHWA_URL = "https://{0}.t.ssp.telecom.example/pixel?bd={1}&t={2}";

	public static final String SERVER_Error_URL = "https://t.adserver.example/e?p={0}&errorType={1}";

	public static final String SERVER_FEEBACK_VELVOZO_URL = "https://cft.adserver.example/dmp/sdk?";

	/**
	 * FEEBACK_APP_TRACK matches the literal "apptrack" query key in SERVER_FEEBACK_APP_TRACK_URL.
	 */
	public static final String FEEBACK_IMPRE = "impre";

	public static final String FEEBACK_CLICK = "click";

	public static final String FEEBACK_ACTION_CLICK = "actionclick";

	public static final String FEEBACK_APP_TRACK = "apptrack";

	public enum ParserType
	{
		ParserAd,
		ParserFeeBack,
		ParserAppTrack
	}

	/**
	 * Describes one call: target URL, parser choice and query parameters. lstParams starts as an
	 * empty list rather than null, so pairs can be added without a check.
	 */
	public class WebServiceFuncDO
	{
		public String FuncName;

		public String WebServiceUrl;

		public ParserType ParserType;

		public boolean IsKeepCacheKey = false;

		public List<BasicNameValuePair> lstParams = new ArrayList<BasicNameValuePair>();
	}

	public class ResultDO
	{
		public ItemDO item;

		public String result;

		public String error_msg;
		
		public String p;
	}

	public class ItemDO
	{
		public String bannerCode;

		public String bannerSize;

		public String bannerName;

		public String bannerImage;

		public String bannerHtmlUrl;

		public String bannerText;

		public String hasAction;

		public String actionName;

		public String actionText;
		
		public String actionText2;
		
		public String actionStartDate;
		
		public String actionEndDate;

		public String actionIcon;

		public String hasTrack;

		public String trackUrl;

		public String appID;
		/**
		 * This is the only numeric field; every other item field is kept as a string.
		 */
		public int bannerType;
		public String bannerUrl;
		public String bannerUrlType;
		public String mediaType;
		public String icon;
		public String iconDisplay;
		public String iconUrl;
		public String impTarck;
		
		public String videoUrl;
		public String leftImage;
		public String rightImage;
		
		public String leftUrl;
		public String rightUrl;
		public String topUrl;
		public String vTrack;
		
		public String p;
		
		public String bannerFBContent;
		
		public String tilte;
		public String body;
		public String advertiser;
		
		public String imagURL;
		public String buttonText;
		
		public String v_videoUrl;
		public String v_imageUrl;
		
		public String fv_videoUrl;
		public String fv_imageUrl;
		public String fv_topBtnUrl;
		public String fv_bottomBtnUrl;
		public String fv_vTrack;
		
		public String thirdPartyTrackUrl;
		public String thirdPartyTrack;
		public String bluekaiValue;
		public String clickMarco;
		
		public String interstitial_ad;
	}

	/**
	 * Both lists start empty and the setters ignore null, so getImp and getClick never return
	 * null. A non-null list is stored by reference, so later changes the caller makes to it show
	 * through.
	 */
	public class thirdPartyItem {
		private ArrayList<String> imp = new ArrayList<String>();
		private ArrayList<String> click = new ArrayList<String>();

		public void setImp(ArrayList<String> imp) {
			if(null==imp){
				return;
			}
			this.imp = imp;
		}

		public void setClick(ArrayList<String> click) {
			if(null==click){
				return;
			}
			this.click = click;
		}

		public ArrayList<String> getImp() {
			return imp;
		}

		public ArrayList<String> getClick() {
			return click;
		}
	}
}
