/*
 * Holds server endpoint templates and the plain data classes that describe a web request and its
 * parsed result. The URL templates carry java.text.MessageFormat placeholders that callers fill
 * with MessageFormat.format, as PreRollAdView does for its tracking hits. A WebServiceFuncDO
 * bundles one request's URL, form parameters and ParserType for WebServiceConnect to execute. The
 * nested classes are inner, not static, so each needs an enclosing instance, created as wsdo.new
 * WebServiceFuncDO().
 */
package com.velvozo.ad;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class WebServiceDO {

    public  static  final String  VERSION  = "3.11.0";
    public  static  final String SERVER_URL = "https://ad.adnetwork.example/adserver/app.json?z=";
    /**
     * Positional placeholders {0}, {1} and so on are filled by MessageFormat.format in argument
     * order.
     */
    public  static  final  String SERVER_FEEBACK_URL ="http://delivery.adtracker.example/delivery/?{0}&p={1}&device=android";
    public static  final  String SERVER_FEEBACK_APP_TRACK_URL = "https://cft.adnetwork.example/dmp/sdkcfcht?adid={0}&lbs={1}&z={2}";
    public  static  final  String SERVER_FEEBACK_ELAND_1_URL ="https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}";
    public  static  final  String SERVER_FEEBACK_ELAND_2_URL ="https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}";
    /**
     * {0} forms part of the host name, so the first argument must be a valid DNS label.
     */
    public  static  final  String SERVER_FEEBACK_CHNGHWA_URL ="https://{0}.t.ssp.hinet.net/dot?bd={1}&t={2}";
    public  static  final  String SERVER_Error_URL ="https://t.adnetwork.example/e?p={0}&errorType={1}";
    public  static  final  String SERVER_FEEBACK_VELVOZO_URL ="https://cft.adnetwork.example/dmp/sdk?";


    /**
     * Tells the response handling which parser to apply; tracking hits use ParserFeeBack.
     */
    public   enum ParserType {
        ParserAd,
        ParserFeeBack,
        ParserAppTrack,
    }

    public class  WebServiceFuncDO{
        // web work action
        public String FuncName;
        public String WebServiceUrl;
        public List<BasicNameValuePair> lstParams;
        public ParserType ParserType;
        public boolean IsKeepCacheKey = false;
    public WebServiceFuncDO(){

        // lstParams starts as an empty list, so a request with no form parameters never carries
        // null.
        lstParams = new ArrayList<BasicNameValuePair>();

    }

    }




    public static final  String FEEBACK_IMPRE ="impre";
    public static final  String FEEBACK_CLICK = "click";
    public static final  String FEEBACK_ACTION_CLICK = "actionclick";
    public static final  String FEEBACK_APP_TRACK ="apptrack";

    public class  ResultDO{
        public String result;
        public String error_msg;
        public String p;
        public ItemDO item;
    }

    public class ItemDO {
        public int bannerType;
        public String p,bannerCode, bannerSize, bannerImage, bannerUrlType, bannerUrl, bannerText, iconUrl, iconDisplay, hasAction, actionName, actionText, actionText2, actionStartDate, actionEndDate, actionIcon, hasTrack, trackUrl, impTarck, bannerName,appID,bannerHtmlUrl;
        public String bannerFBContent,tilte,body,icon,advertiser,buttonText,imagURL,interstitial_ad;
        public String bluekaiValue,clickMarco,thirdPartyTrack,thirdPartyTrackUrl;

        public String leftImage,rightImage,leftUrl,rightUrl,topUrl,videoUrl,vTrack;
        public String v_videoUrl,v_imageUrl;

        //flyoutConfig
        public String fv_videoUrl,fv_imageUrl,fv_topBtnUrl,fv_bottomBtnUrl,fv_vTrack;
        public String mediaType;
    }

    /**
     * The setters ignore null, so getImp and getClick never return null; a non-null list is stored
     * as the same reference, so later changes by the caller show through.
     */
    public  class thirdPartyItem {
        private ArrayList<String> imp = new ArrayList<String>();
        private ArrayList<String> click = new ArrayList<String>();

        public void setImp(ArrayList<String> arrayList){

            if (arrayList == null)
                return;

            imp = arrayList;
        }

        public void setClick(ArrayList<String> arrayList){
            if (arrayList == null)
                return;

            click = arrayList;
        }

        public ArrayList<String> getImp() {
            return imp;
        }

        public ArrayList<String> getClick() {
            return click;
        }
    }



}
