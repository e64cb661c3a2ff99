/*
 * Requests an ad description over HTTP on a background task, turns the JSON reply into a
 * WebServiceDO.ResultDO and passes it to an AdManageListener. It also sends tracking URL requests
 * whose replies are ignored. A caller must register the listener with setOnAdManageLoaded before
 * execute, because both the background step and the post step read it. The static jsonValue keeps
 * the raw body of the latest reply, shared by all instances. isTabletDevice is a separate helper
 * that needs an Activity context.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.velvozo.ad.Listener.AdManageListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AdManage {
	
	public static class webserviceConnect extends AsyncTask<String, Void, String>{

		public static String jsonValue;
		public Context context;
		private AsyncTask mMyTask;
		
		AdManageListener mAdManageListener;
		
		public webserviceConnect(Context context) {
			this.context=context;
		}

		/**
		 * Returns the body lines joined without line breaks. It returns an empty string when the
		 * status is not 200 or an IOException occurs; statuses such as 3xx fall through with no
		 * listener call.
		 */
		@Override
		protected String doInBackground(String... requestURL) {
			
			HttpURLConnection connection = null;
	        StringBuilder jsonString = new StringBuilder();
	        int statusCode = -1;
	        
			try {
				URL url = new URL(requestURL[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
	            
				statusCode = connection.getResponseCode();
				
	            if(statusCode == HttpURLConnection.HTTP_OK) {
	                
	                InputStream is = connection.getInputStream();
	                
	                InputStreamReader isReader = new InputStreamReader(is);
	                BufferedReader br = new BufferedReader(isReader);
	                String strLine;
	                
	                while ((strLine = br.readLine()) != null) {
	                    jsonString.append(strLine);
	                }
	                
	            }else if(statusCode >= HttpURLConnection.HTTP_BAD_REQUEST && statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR){
	            	
	            	// For a 4xx status the listener gets a fixed error-page URL with errorType 4,
	            	// and a 5xx status uses errorType 5; p is always "0". This callback runs on
	            	// the background thread, not the UI thread.
	            	String ePage = MessageFormat.format("http://t.doublemax.net/e?p={0}&errorType={1}", "0", "4"); 
	            	
	            	if(mAdManageListener != null){
	        			mAdManageListener.getOnRequestErrorURL(ePage);
					}
	            	
	            }else if(statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR){
	            	
	            	String ePage = MessageFormat.format("http://t.doublemax.net/e?p={0}&errorType={1}", "0", "5");
	            	
	            	if(mAdManageListener != null){
	        			mAdManageListener.getOnRequestErrorURL(ePage);
					}
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            if (connection != null) {
	                connection.disconnect();
	            }
	        }

	        return jsonString.toString();
		}
		
		// 把返回的結果post出去
		@Override
		protected void onPostExecute(String result) {
			
			// The body is stored before parsing, so jsonValue holds even an empty or unparsable
			// body.
			jsonValue = result;
			
			// An empty body from a failed request makes the JSONObject constructor throw, so
			// parserAd returns null and the listener receives null instead of a ResultDO.
			WebServiceDO.ResultDO adobj = parserAd(result);
			
			if(mAdManageListener != null){
    			mAdManageListener.getJsonObj(adobj);
			}
		}
		
		public void setOnAdManageLoaded(AdManageListener mAdManageListener){
			this.mAdManageListener = mAdManageListener;
		}
	}
	
	//-- 解析JSON
	private static WebServiceDO.ResultDO parserAd(String inJson) {
		// Missing keys become "" through optString and 0 through optInt. The only null outcomes
		// are the whole result, for unparsable JSON, and item, when there is no "item" object.
		WebServiceDO.ResultDO wsdo = new WebServiceDO().new ResultDO();
		JSONObject jo = null, joItem;
		try {
			jo = new JSONObject(inJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (jo == null) {
			wsdo = null;
		} else {
			wsdo.result = jo.optString("result");
			wsdo.error_msg = jo.optString("error_msg");
			wsdo.p = jo.optString("p");
			joItem = jo.optJSONObject("item");
			
			if (joItem != null) {
				wsdo.item = new WebServiceDO().new ItemDO();
				
				wsdo.item.bannerUrlType = joItem.optString("bannerUrlType");
				wsdo.item.bannerUrl = joItem.optString("bannerUrl");
				wsdo.item.mediaType = joItem.optString("mediaType");
				wsdo.item.impTarck = joItem.optString("impTarck");
				wsdo.item.icon = joItem.optString("icon");
				wsdo.item.iconDisplay = joItem.optString("iconDisplay");
				wsdo.item.iconUrl = joItem.optString("iconUrl");
				
				// bannerType decides how bannerContent is read. Type 6 is a nested object with
				// background, video, side buttons and tracking, and its topUrl replaces bannerUrl.
				// Type 8 keeps it as a raw string, and type 9 is a nested object of text fields
				// and an image. Any other value, including 0 when the key is absent, treats it as
				// the banner image string.
				wsdo.item.bannerType = joItem.optInt("bannerType");
				if(wsdo.item.bannerType == 6){
					
					JSONObject joContent = joItem.optJSONObject("bannerContent");
					// An absent or non-object bannerContent becomes an empty object, so every
					// field below reads as "".
					if(joContent == null) joContent = new JSONObject();
					
					wsdo.item.bannerImage = joContent.optString("background");
					wsdo.item.videoUrl = joContent.optString("video");
					wsdo.item.leftImage = joContent.optString("lBtnImg");
					wsdo.item.rightImage = joContent.optString("rBtnImg");
					wsdo.item.leftUrl = joContent.optString("lBtnUrl");
					wsdo.item.rightUrl = joContent.optString("rBtnUrl");
					wsdo.item.topUrl = joContent.optString("topUrl");
					wsdo.item.vTrack = joContent.optString("vTrack");
					
					wsdo.item.bannerUrl = wsdo.item.topUrl;
					
				}else if(wsdo.item.bannerType == 8){
					
					wsdo.item.bannerFBContent = joItem.optString("bannerContent");
					
				}else if(wsdo.item.bannerType == 9){
					
					JSONObject joContent = joItem.optJSONObject("bannerContent");
					if(joContent == null) joContent = new JSONObject();
					
					wsdo.item.tilte = joContent.optString("title");
					wsdo.item.body = joContent.optString("content");
					wsdo.item.advertiser = joContent.optString("advertiser");
					wsdo.item.buttonText = joContent.optString("button_text");
					wsdo.item.imagURL = joContent.optString("image");
				}else{
					wsdo.item.bannerImage = joItem.optString("bannerContent");
				}
				wsdo.item.hasTrack = joItem.optString("hasTrack");
				wsdo.item.trackUrl = joItem.optString("trackUrl");
				// hasAction is set to "0" whatever the reply contains.
				wsdo.item.hasAction = "0";
				// The item reads uppercase "P", which is separate from the top-level lowercase
				// "p".
				wsdo.item.p = joItem.optString("P");
				// bannerCode is the part of "P" before the first ':'
				if (wsdo.item.p.indexOf(":") >= 0) {
					wsdo.item.bannerCode = wsdo.item.p.substring(0,
							wsdo.item.p.indexOf(":"));
				}
				
			}
		}

		return wsdo;
	}
	
	/**
	 * Sends a GET to requestURL[0] with the platform's default http.agent as the User-Agent. It
	 * yields the status code, or -1 when the connection fails.
	 */
	public static class feebackURL extends AsyncTask<String, Integer, Integer>{
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Integer doInBackground(String... requestURL) {
			
			HttpURLConnection myHttp = null;
			int statusCode = -1;
			
			try {
				URL url = new URL(requestURL[0]);
				myHttp = (HttpURLConnection) url.openConnection();
				myHttp.setDoInput(true);
	            myHttp.setRequestProperty("User-Agent", System.getProperty("http.agent"));
				myHttp.connect();
	            
				statusCode = myHttp.getResponseCode();
				
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	        	if (myHttp != null) {
	        		myHttp.disconnect();
	        	}
	        }
	        
			return statusCode;
		}
		
		// 把返回的結果post出去
		@Override
		protected void onPostExecute(Integer result) {
			// The status is only compared here and none of the branches act, so the reply has no
			// effect on the app.
			if(result == HttpURLConnection.HTTP_OK){
				
			}else if(result >= HttpURLConnection.HTTP_BAD_REQUEST && result < HttpURLConnection.HTTP_INTERNAL_ERROR){
				
			}else if(result >= HttpURLConnection.HTTP_INTERNAL_ERROR){
				
			}
		}
	}
	
	/**
	 * Needs an Activity context because of the cast below; any other Context throws
	 * ClassCastException. Returns true only when the screen size is large or xlarge and the
	 * density is one of the listed buckets. For example, a large screen at 240 dpi (DENSITY_HIGH)
	 * gives true, while a large screen at 120 dpi or any normal-size screen gives false.
	 */
	public static boolean isTabletDevice(Context activityContext) {
		// screenLayout packs several flags, so the mask keeps only the size bits before comparing
		// with SCREENLAYOUT_SIZE_LARGE.
		boolean isTabSize = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Activity activity = (Activity)activityContext;
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		if(isTabSize){
			if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
				return true;
			if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
				return true;
			if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_TV)
				return true;
			if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
				return true;
			if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_280)
				return true;
			if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
				return true;
			if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_400)
				return true;
			if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH)
				return true;
			if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH)
				return true;
			if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_560)
				return true;
		}
		return false;
	}
}
