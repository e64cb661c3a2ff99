/*
 * Fetches an ad description as JSON over HTTP on a background thread, turns it into a
 * WebServiceDO.ResultDO and passes it to an AdManageListener. webserviceConnect reads the body on
 * the worker thread. Its onPostExecute then stores the raw text in the shared static jsonValue and
 * calls parserAd, which fills an item whose fields depend on bannerType. On a client or server
 * error status, an error-report URL goes to the listener and no body is read. feebackURL only
 * requests a URL and yields its status code.
 */
package com.velvozo.ad;

import android.content.Context;
import android.os.AsyncTask;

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

	public static class webserviceConnect extends AsyncTask<String, Void, String> {

		public Context context;
		private AsyncTask mMyTask;
		/**
		 * Static, so every instance shares it and each completed request overwrites the previous
		 * response text.
		 */
		public static String jsonValue;

		// 設置接口
		AdManageListener mAdManageListener;

		/**
		 * Set this before execute. getOnRequestErrorURL is called from doInBackground, so that
		 * callback runs on the worker thread, not the UI thread.
		 */
		public void setOnAdManageLoaded(AdManageListener Linstener) {
			mAdManageListener = Linstener;
		}

		public webserviceConnect(Context _context) {
			context = _context;

		}

		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection connection = null;
			StringBuilder jsonString = new StringBuilder();
			// Stays -1 if connecting throws, so no status branch below runs and an empty string is
			// returned.
			int stateCode=-1;
			try {
				// Only the first execute argument is read, as the ad request URL.
				URL url = new URL(params[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();

				stateCode = connection.getResponseCode();

				if (stateCode == HttpURLConnection.HTTP_OK) {

					InputStream is = connection.getInputStream();

					InputStreamReader isReader = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isReader);

					String line;

					while ((line = br.readLine()) != null) {
						jsonString.append(line);
					}

				} else if (stateCode>=HttpURLConnection.HTTP_BAD_REQUEST && stateCode<HttpURLConnection.HTTP_INTERNAL_ERROR) {
					
					DeviceInfo dInfo = new DeviceInfo();
					// Statuses 400 to 499 leave the body unread, so the returned string is empty
					// and parserAd later yields a ResultDO with no item.
					String errorUrl = MessageFormat.format("http://events.example/e?p={0}&errorType={1}","0","4",dInfo.getConnectionPara(context).appID,"1.2.3",
							dInfo.getConnectionPara(context).osVer,stateCode);
					
					if (mAdManageListener != null) {
						mAdManageListener.getOnRequestErrorURL(errorUrl);
					}
				}else if(stateCode>=HttpURLConnection.HTTP_INTERNAL_ERROR){
					
					DeviceInfo dInfo = new DeviceInfo();
					// Any status of 500 or above is reported with a different errorType value than
					// the 4xx branch. Other non-200 codes, such as redirects, return an empty
					// string without a report.
					String errorUrl = MessageFormat.format("http://events.example/e?p={0}&errorType={1}","0","5",dInfo.getConnectionPara(context).appID,"1.2.3",
							dInfo.getConnectionPara(context).osVer,stateCode);
					
					if (mAdManageListener != null) {
						mAdManageListener.getOnRequestErrorURL(errorUrl);
					}
				}

			} catch (IOException e) {
				// handle exception
				e.printStackTrace();
			} finally {
				connection.disconnect();
			}

			return jsonString.toString();
		}

		@Override
		protected void onPostExecute(String result) {

			// Runs on the UI thread after doInBackground, so getJsonObj is delivered there. An
			// empty result still yields a non-null ResultDO.
			jsonValue = result;
			// 解析json轉成物件

			WebServiceDO.ResultDO adobj = parserAd(result);

			if (mAdManageListener != null) {
				mAdManageListener.getJsonObj(adobj);
			}

		}

	}

	/**
	 * Never returns null: text that is not a JSON object gives a ResultDO holding only defaults.
	 * Missing keys become empty strings through optString, and a missing bannerType becomes 0
	 * through optInt, which falls into the plain-image branch.
	 */
	private static WebServiceDO.ResultDO parserAd(String response) {

		WebServiceDO.ResultDO wsdo = new WebServiceDO().new ResultDO();
		JSONObject jo = null;
		try {
			jo = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// empty or invalid response (e.g. after an HTTP error)
		if (jo == null) {
			return wsdo;
		}

		wsdo.result = jo.optString("result");
		wsdo.error_msg = jo.optString("error_msg");
		wsdo.p = jo.optString("p");

		JSONObject joItem = jo.optJSONObject("item");
		if (joItem != null) {
			wsdo.item = new WebServiceDO().new ItemDO();
			wsdo.item.bannerUrlType = joItem.optString("bannerUrlType");
			wsdo.item.bannerUrl = joItem.optString("bannerUrl");
			wsdo.item.mediaType = joItem.optString("mediaType");
			wsdo.item.impTarck = joItem.optString("impTarck");
			wsdo.item.icon = joItem.optString("icon");
			wsdo.item.iconDisplay = joItem.optString("iconDisplay");
			wsdo.item.iconUrl = joItem.optString("iconUrl");

			wsdo.item.bannerType = joItem.optInt("bannerType");

			if (wsdo.item.bannerType == 6) {

				JSONObject content = joItem.optJSONObject("bannerContent");
				// A missing or non-object bannerContent becomes an empty object, so every field
				// below reads as an empty string.
				if (content == null) content = new JSONObject();

				wsdo.item.bannerImage = content.optString("background");
				wsdo.item.videoUrl = content.optString("video");
				wsdo.item.leftImage = content.optString("lBtnImg");
				wsdo.item.rightImage = content.optString("rBtnImg");

				wsdo.item.leftUrl = content.optString("lBtnUrl");
				wsdo.item.rightUrl = content.optString("rBtnUrl");

				wsdo.item.topUrl = content.optString("topUrl");

				wsdo.item.vTrack = content.optString("vTrack");

				// For bannerType 6 the click target is topUrl, replacing the bannerUrl read
				// earlier.
				wsdo.item.bannerUrl = wsdo.item.topUrl;

			} else if (wsdo.item.bannerType == 8) {

				// Kept as raw text and not parsed here.
				wsdo.item.bannerFBContent = joItem.optString("bannerContent");

			} else if (wsdo.item.bannerType == 9) {

				JSONObject content = joItem.optJSONObject("bannerContent");
				if (content == null) content = new JSONObject();
				wsdo.item.tilte = content.optString("title");
				wsdo.item.body = content.optString("content");
				wsdo.item.advertiser = content.optString("advertiser");
				wsdo.item.buttonText = content.optString("button_text");

				wsdo.item.imagURL = content.optString("image");

			} else {
				wsdo.item.bannerImage = joItem.optString("bannerContent");
			}

			wsdo.item.hasTrack = joItem.optString("hasTrack");
			wsdo.item.trackUrl = joItem.optString("trackUrl");
			wsdo.item.hasAction = "0";
			// Read from uppercase P inside item, separate from the top-level lowercase p.
			wsdo.item.p = joItem.optString("P");
			// bannerCode is the text before the first colon, e.g. "123:abc" gives "123"; with no
			// colon it is the whole of "P".
			wsdo.item.bannerCode = wsdo.item.p.split(":", 2)[0];
		}
		return wsdo;
	}

	public static class feebackURL extends AsyncTask<String, Integer, Integer> {

		protected void onPreExecute() {

		}

		@Override
		protected Integer doInBackground(String... params) {
			HttpURLConnection connection = null;
			int stateCode=-1;

			try {
				URL url = new URL(params[0]);

				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();

				stateCode = connection.getResponseCode();

			} catch (IOException e) {
				// handle exception
				e.printStackTrace();
			} finally {
				connection.disconnect();
			}

			// Returns -1 when the request throws, which matches none of onPostExecute's ranges.
			// The response body is never read.
			return stateCode;
		}

		@Override
		protected void onPostExecute(Integer result) {

			if (result == HttpURLConnection.HTTP_OK) {

			} else if (result >= HttpURLConnection.HTTP_BAD_REQUEST && result < HttpURLConnection.HTTP_INTERNAL_ERROR) {

			} else if (result >= HttpURLConnection.HTTP_INTERNAL_ERROR) {

			}

		}

	}

}
