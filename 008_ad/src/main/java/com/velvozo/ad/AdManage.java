/*
 * Fetches ad JSON over HTTP on a background thread, turns it into value objects and reports
 * failures in two ways: tracking URLs handed to a listener and stack traces posted to an exception
 * endpoint. A caller creates a webserviceConnect, sets its listener, zone and ad id, then executes
 * it with the request URL. Its doInBackground returns the body or a marker string, and
 * onPostExecute routes that result to the listener, whose JSON can go through parserAd or
 * parserThirdParty. feebackURL sends a GET and keeps only the status code. Both task classes read
 * zoneId and adID inside their catch blocks, so the setters are meant to run before execute, and
 * each caught exception ends in sendException, which starts its own AsyncTask.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velvozo.ad.Listener.AdManageListener;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManage {
    /**
     * One request per instance, since an AsyncTask executes only once. doInBackground does the
     * network work off the UI thread, and onPostExecute hands the outcome to mAdManageListener on
     * the UI thread.
     */
    public static class webserviceConnect extends AsyncTask<String, Void, String> {
        /**
         * Optional; each callback site checks for null, so without a listener errors and results
         * are simply dropped.
         */
        AdManageListener mAdManageListener;
        private AsyncTask mMyTask;

        private String zoneId;
        private String adID;

        /**
         * Used only by checkStatus to query the network state through DeviceInfo.
         */
        public Context context;

        /**
         * Static, so it holds the most recent result of any instance, including "" and the marker
         * strings, and is overwritten by each completed task.
         */
        public static String jsonValue;


        public webserviceConnect(Context context) {
            this.context = context;
        }


        private void checkStatus(String requestUrl) {
            DeviceInfo info = new DeviceInfo();
            Boolean isNet = info.getConnectionPara(context).isNetWork;


            if(isNet == true) {

            }


        }

        /**
         * Returns the response body on HTTP 200, "" for an empty URL or a non-200 status, "error"
         * or "error1" after most exceptions, and "end" after an IOException. onPostExecute tells
         * these apart, so changing a marker string means changing it there too.
         */
        @Override
        protected String doInBackground(String... requestURL) {
            // A null or empty URL returns "" before any network work, which onPostExecute reports
            // as errorType 1.
            if (requestURL[0] == null || requestURL[0].length() < 1) {
                return "";
            }
            checkStatus(requestURL[0]);
            URL url = null;
            HttpURLConnection connection = null;
            StringBuilder jsonString = new StringBuilder();
            // Stays -1 unless getResponseCode returned, so -1 in an error URL means the failure
            // came before any response was read.
            int statusCode = -1;
            // Records the last step that finished, for the lineNum field of the error URL. For
            // example, a timeout inside connect() leaves it at 3, while a failure while reading
            // the body leaves it at 5.
            int line_Number = 0;
            try {
                if (requestURL [0] == null || requestURL[0].length() < 1) {

                    return "";
                }
                url = new URL(requestURL[0]);
                line_Number = 1;
                connection = (HttpURLConnection) url.openConnection();
                line_Number = 2;
                connection.setDoInput(true);
                line_Number = 3;
                connection.connect();
                line_Number = 4;

                statusCode = connection.getResponseCode();
                line_Number = 5;
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    InputStreamReader isReader  = new InputStreamReader(is);
                    // readLine strips line terminators, so a multi-line body is joined into one
                    // line with no separators. This does not matter for JSON.
                    BufferedReader br = new BufferedReader(isReader);
                    String line;
                    while((line = br.readLine()) != null){
                        jsonString.append(line);
                    }
                } else {
                    // A 4xx status reports errorType 4; for example, a 404 yields the URL with
                    // p=0, errorType=4 and statusCode=404 appended. The body is not read, so the
                    // method then returns "" and onPostExecute reports errorType 1 as well.
                    if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST && statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        String errorURL = MessageFormat.format( "https://t.tracker.example/e?p={0}&errorType={1}", "0", "4") + "&statusCode=" + statusCode;
                        if (mAdManageListener != null) {
                            mAdManageListener.getOnRequestErrorURL(errorURL);
                        }
                    } else if (statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        String errorURL = MessageFormat.format( "https://t.tracker.example/e?p={0}&errorType={1}", "0", "5") + "&statusCode=" + statusCode;

                        if (mAdManageListener != null) {
                            mAdManageListener.getOnRequestErrorURL(errorURL);
                        }
                    }
                }
            } catch (SSLHandshakeException e) {
                // "error" means nothing was read before the failure; "error1" means part of the
                // body had arrived. That partial text is discarded, and the marker becomes the
                // task result.
                if (jsonString.length() == 0 ) {
                    jsonString.append("error");
                } else {
                    jsonString.setLength(0);
                    jsonString.append("error1");
                }

                // Empty ids become "0" so the path segments built in sendException are never
                // empty.
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                // Renders the full stack trace into a string, which becomes the POST body of the
                // exception report.
                CharArrayWriter cw =  new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                String exceptionText = cw.toString();
                setSendException(zoneId, adID, exceptionText);
                String exception = "A";
                // For example, an SSL failure during connect() with nothing read gives
                // errorType=6, statusCode=-1, catch=error, lineNum=3 and exception=A appended to
                // the base URL.
                String errorURL = MessageFormat.format( "https://t.tracker.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + statusCode+ "&catch=" + jsonString.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorURL);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                if (jsonString.length() == 0 ) {
                    jsonString.append("error");
                } else {
                    jsonString.setLength(0);
                    jsonString.append("error1");
                }
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw =  new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                String exceptionText = cw.toString();
                setSendException(zoneId, adID, exceptionText);
                String exception = "B";
                String errorURL = MessageFormat.format( "https://t.tracker.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + statusCode+ "&catch=" + jsonString.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorURL);
                }
            }  catch (SocketTimeoutException e) {
                if (jsonString.length() == 0 ) {
                    jsonString.append("error");
                } else {
                    jsonString.setLength(0);
                    jsonString.append("error1");
                }
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw =  new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                String exceptionText = cw.toString();
                setSendException(zoneId, adID, exceptionText);
                String exception = "C";
                String errorURL = MessageFormat.format( "https://t.tracker.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + statusCode+ "&catch=" + jsonString.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorURL);
                }
            } catch (SecurityException e) {
                if (jsonString.length() == 0 ) {
                    jsonString.append("error");
                } else {
                    jsonString.setLength(0);
                    jsonString.append("error1");
                }
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw =  new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                String exceptionText = cw.toString();
                setSendException(zoneId, adID, exceptionText);
                String exception = "D";
                String errorURL = MessageFormat.format( "https://t.tracker.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + statusCode+ "&catch=" + jsonString.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorURL);
                }
            } catch (ProtocolException e) {
                if (jsonString.length() == 0 ) {
                    jsonString.append("error");
                } else {
                    jsonString.setLength(0);
                    jsonString.append("error1");
                }
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw =  new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                String exceptionText = cw.toString();
                setSendException(zoneId, adID, exceptionText);
                String exception = "E";
                String errorURL = MessageFormat.format( "https://t.tracker.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + statusCode+ "&catch=" + jsonString.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorURL);
                }
            } catch (HttpRetryException e) {
                if (jsonString.length() == 0 ) {
                    jsonString.append("error");
                } else {
                    jsonString.setLength(0);
                    jsonString.append("error1");
                }
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw =  new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                String exceptionText = cw.toString();
                setSendException(zoneId, adID, exceptionText);
                String exception = "F";
                String errorURL = MessageFormat.format( "https://t.tracker.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + statusCode+ "&catch=" + jsonString.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorURL);
                }
            } catch (RuntimeException e) {
                if (jsonString.length() == 0 ) {
                    jsonString.append("error");
                } else {
                    jsonString.setLength(0);
                    jsonString.append("error1");
                }
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw =  new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                String exceptionText = cw.toString();
                setSendException(zoneId, adID, exceptionText);
                String exception = "G";
                String errorURL = MessageFormat.format( "https://t.tracker.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + statusCode+ "&catch=" + jsonString.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorURL);
                }
            } catch (IOException e) {
                if (jsonString.length() == 0 ) {
                    jsonString.append("error");
                } else {
                    jsonString.setLength(0);
                    jsonString.append("error1");
                }
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw =  new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                String exceptionText = cw.toString();
                setSendException(zoneId, adID, exceptionText);
                String exception = "H";
                String errorURL = MessageFormat.format( "https://t.tracker.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + statusCode+ "&catch=" + jsonString.toString() + "&lineNum=" + line_Number + "&exception=" + exception;


                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorURL);
                }
                return "end";
            } catch (Exception e) {

                if (jsonString.length() == 0 ) {
                    jsonString.append("error");
                } else {
                    jsonString.setLength(0);
                    jsonString.append("error1");
                }
                String exception = "I";
                String errorURL = MessageFormat.format( "https://t.tracker.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + statusCode+ "&catch=" + jsonString.toString() + "&lineNum=" + line_Number + "&exception=" + exception;


                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw =  new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                String exceptionText = cw.toString();
                setSendException(zoneId, adID, exceptionText);

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorURL);
                }
            } finally {
                // Runs on every path, including the early returns, so each opened connection is
                // released.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return jsonString.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            jsonValue = result;
            // "" covers both an empty URL and any non-200 status, since neither reads a body.
            if (result.equals("") || result == null) {
                String errorURL = MessageFormat.format( "https://t.tracker.example/e?p={0}&errorType={1}", "0", "1");

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorURL);
                }
            } else if (!result.equals("end")) {
                if (mAdManageListener != null) {
                    mAdManageListener.getJsonObj(result);
                }
            }
        }

        public void setOnAdManageLoaded(AdManageListener Linstener) {
            mAdManageListener = Linstener;
        }

        public void setZoneId(String zid) {
            zoneId = zid;
        }

        public void setAdid(String adid) {
            adID = adid;
        }

        /**
         * Creates a fresh AdManage for each report; sendException keeps no state, so each call is
         * an independent upload.
         */
        public void setSendException(String zone, String adid, String body) {
            AdManage adManage = new AdManage();
            adManage.sendException(zone, adid, body);
        }
    }

    /**
     * Returns null when the response is not a JSON object; otherwise it returns a ResultDO whose
     * item is null unless the response has an "item" object. optString yields "" for any missing
     * key, so string fields are never null when their parent object exists.
     */
    public static WebServiceDO.ResultDO parserAd(String response) {
        WebServiceDO.ResultDO wsdo = new WebServiceDO().new ResultDO();
        JSONObject jo = null;
        try {
            jo = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jo == null) {
            wsdo = null;
        } else {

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

                // optInt gives 0 when "bannerType" is missing or not numeric, which falls through
                // to the final else branch.
                wsdo.item.bannerType = joItem.optInt("bannerType");
                // bannerType selects the shape of bannerContent: 6, 9 and 11 expect an object, 8
                // and others a string. For 6, 9 or 11 a missing or non-object bannerContent reads
                // as an empty object.
                if (wsdo.item.bannerType == 6) {
                    JSONObject content = joItem.optJSONObject("bannerContent");
                    if (content == null) content = new JSONObject();
                    wsdo.item.bannerImage = content.optString("background");
                    wsdo.item.videoUrl = content.optString("video");
                    wsdo.item.leftImage = content.optString("lBtnImg");
                    wsdo.item.rightImage = content.optString("rBtnImg");

                    wsdo.item.leftUrl = content.optString("lBtnUrl");
                    wsdo.item.rightUrl = content.optString("rBtnUrl");
                    wsdo.item.topUrl = content.optString("topUrl");
                    wsdo.item.vTrack = content.optString("vTrack");
                    // For type 6 the outer bannerUrl read above is replaced by topUrl from the
                    // content object, even when topUrl is empty.
                    wsdo.item.bannerUrl = wsdo.item.topUrl;

                } else if (wsdo.item.bannerType == 8) {
                    // Type 8 keeps bannerContent as raw text in bannerFBContent instead of parsing
                    // it.
                    wsdo.item.bannerFBContent = joItem.optString("bannerContent");
                } else if (wsdo.item.bannerType == 9) {
                    JSONObject content = joItem.optJSONObject("bannerContent");
                    if (content == null) content = new JSONObject();
                    wsdo.item.tilte = content.optString("title");
                    wsdo.item.body = content.optString("content");
                    wsdo.item.advertiser = content.optString("advertiser");

                    wsdo.item.buttonText= content.optString("button_text");
                    wsdo.item.imagURL = content.optString("image");

                } else if (wsdo.item.bannerType == 11) {
                    JSONObject content = joItem.optJSONObject("bannerContent");
                    if (content == null) content = new JSONObject();
                    wsdo.item.v_videoUrl = content.optString("video");
                    wsdo.item.v_imageUrl = content.optString("image");

                } else {
                    // Every other type, including 0, treats bannerContent as the banner image
                    // string.
                    wsdo.item.bannerImage = joItem.optString("bannerContent");
                }

                wsdo.item.hasTrack = joItem.optString("hasTrack");
                wsdo.item.trackUrl = joItem.optString("trackUrl");
                wsdo.item.thirdPartyTrack = joItem.optString("thirdPartyTrack");
                wsdo.item.thirdPartyTrackUrl = joItem.optString("thirdPartyTrackUrl");
                wsdo.item.clickMarco = joItem.optString("clickMarco");
                // Always "0" here, whatever the response contains.
                wsdo.item.hasAction = "0";
                // Reads capital "P" from the item, which is a different key from the lower-case
                // "p" read at the top level.
                wsdo.item.p = joItem.optString("P");

                // Takes the text before the first colon of "P", e.g. "123:abc" gives "123"; with
                // no colon it is the whole of "P".
                wsdo.item.bannerCode = wsdo.item.p.split(":", 2)[0];

            }
        }
        return wsdo;
    }

    /**
     * Collects the "imp" and "click" string arrays. Unparseable JSON or a missing "imp" array
     * returns an item with neither list set. If "imp" is present but "click" is missing, imp is
     * filled and click is left unset, because getJSONArray throws and the catch only logs.
     */
    public static WebServiceDO.thirdPartyItem parserThirdParty(String response) {
        WebServiceDO.thirdPartyItem tpItem = new WebServiceDO().new thirdPartyItem();
        JSONObject jo = null;
        try {
            jo = new JSONObject(response);
            if (jo != null) {
                JSONArray impjsonArray = jo.getJSONArray("imp");
                ArrayList<String> impArray = new ArrayList<String>();
                for (int i = 0; i < impjsonArray.length(); i++) {
                    // getString converts non-string array elements to their text form, so numbers
                    // in the array are kept as strings.
                    impArray.add(impjsonArray.getString(i));
                }
                tpItem.imp = impArray;
                JSONArray clickjsonArray = jo.getJSONArray("click");
                ArrayList<String> clickArray = new ArrayList<String>();
                for (int i = 0; i < clickjsonArray.length(); i++) {
                    clickArray.add(clickjsonArray.getString(i));
                }
                tpItem.click = clickArray;

            } else {
                tpItem = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tpItem;
    }

    /**
     * Sends a single GET to a tracking URL and returns the HTTP status, or 0 when the URL is empty
     * or an IOException occurs. The response body is never read.
     */
    public static class feebackURL extends AsyncTask<String, Integer, Integer> {


        private String zoneId;
        private String adID;

        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... urls) {
            URL url = null;
            HttpURLConnection connection = null;
            int statusCode = -1;
            try {
                if (urls [0] == null || urls[0].length() < 1) {
                    return 0;
                }

                url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                // Sends the platform's default HTTP agent string as the User-Agent header.
                connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
                connection.connect();
                statusCode = connection.getResponseCode();
                return statusCode;

            } catch (IOException e) {
                // Only IOException is caught; an unchecked exception here propagates out of
                // doInBackground. As in webserviceConnect, this path reads zoneId and adID, so
                // setZoneId and setAdid are expected before execute.
                e.printStackTrace();
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw =  new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                String exceptionText = cw.toString();
                setSendException(zoneId, adID, exceptionText);

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == HttpURLConnection.HTTP_OK || (result >= HttpURLConnection.HTTP_BAD_REQUEST && result < HttpURLConnection.HTTP_INTERNAL_ERROR) || result >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
            }
        }

        public void setZoneId(String zid) {
            zoneId = zid;
        }

        public void setAdid(String adid) {
            adID = adid;
        }

        public void setSendException(String zone, String adid, String body) {
            AdManage adManage = new AdManage();
            adManage.sendException(zone, adid, body);
        }

    }

    /**
     * Returns true only when the screen layout size is large or bigger and the display density is
     * one of the listed buckets. For example, a large screen at DENSITY_XHIGH returns true, a
     * normal-size phone returns false at any density, and a large screen at a density not listed,
     * such as DENSITY_LOW, also returns false.
     */
    public static boolean isTabletDevice(Context activityContext) {
        // The mask isolates the size bits of screenLayout, and the comparison with
        // SCREENLAYOUT_SIZE_LARGE also admits the extra-large size.
        boolean device_large = ((activityContext.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
        // Fills metrics from the default display; densityDpi is then compared against the exact
        // bucket constants, so intermediate values do not match.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        if (device_large) {
            if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
                return true;
            if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
                return true;
            if (metrics.densityDpi == DisplayMetrics.DENSITY_TV)
                return true;
            if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
                return true;
            if (metrics.densityDpi == DisplayMetrics.DENSITY_280)
                return true;
            if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
                return true;
            if (metrics.densityDpi == DisplayMetrics.DENSITY_400)
                return true;
            if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH)
                return true;
            if (metrics.densityDpi == DisplayMetrics.DENSITY_560)
                return true;
            if (metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH)
                return true;

        }

        return false;
    }

    /**
     * Uploads body as a plain-text POST without blocking the caller and starts a new AsyncTask on
     * each call. zone, adid and body are captured by the anonymous task, and the outcome is not
     * reported back to the caller.
     */
    public void sendException(String zone, String adid, String body) {
        AsyncTask<String, Void, Integer> task =  new AsyncTask<String, Void, Integer>() {

                                                     protected void onPreExecute() {

                                                     }

                                                     protected Integer doInBackground(String... strings) {
                                                         int statusCode = -1;
                                                         URL url = null;
                                                         HttpURLConnection con = null;
                                                         try {
                                                             // The date uses the device's default time zone, so
                                                             // reports made around midnight can land under
                                                             // different day prefixes on different devices.
                                                             SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                                             Date now = new Date();
                                                             String currentDate = sdf.format(now);

                                                             String zoneID = zone;
                                                             String id = adid;
                                                             UUID uuid = UUID.randomUUID();
                                                             String fileName;
                                                             // Whole seconds since the epoch; the random UUID
                                                             // keeps file names distinct when several reports
                                                             // share the same second.
                                                             Long tsLong = System.currentTimeMillis() / 1000L;
                                                             String ts = tsLong.toString();
                                                             fileName = ts + "-" + uuid;
                                                             // "%2F" is an encoded slash, so the file name
                                                             // parameter reads as a path such as
                                                             // yyyy-MM-dd/5/7/seconds-uuid once decoded. zone and
                                                             // adid are inserted without encoding.
                                                             String combination = String.format("%s%s%s%s%s%s%s", currentDate,"%2F", zoneID, "%2F", id, "%2F", fileName);


                                                             String postURL = "https://exceptions.example/sdk_exception?bucket=cf-sdk-exception&filename=" + combination;
                                                             url =  new URL(postURL);
                                                             con = (HttpURLConnection) url.openConnection();
                                                             con.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                                                             con.setRequestMethod("POST");
                                                             con.setDoOutput(true);
                                                             OutputStream os = con.getOutputStream();
                                                             DataOutputStream writer = new DataOutputStream(os);
                                                             // DataOutputStream.writeBytes writes only the low
                                                             // eight bits of each character, one byte per char.
                                                             writer.writeBytes(body);

                                                             statusCode = con.getResponseCode();

                                                             // Any status code counts as a result; no code is
                                                             // treated as failure here.
                                                             return statusCode;

                                                         } catch (Exception e) {
                                                             // Any exception, including a connection failure,
                                                             // ends quietly with null and nothing is retried.
                                                             return null;
                                                         } finally {
                                                             if (con != null) {
                                                                 con.disconnect();
                                                             }
                                                         }


                                                     }


                                                     protected void onPostExecute(int code) {

                                                     }

                                                 };

        // Runs with no arguments, since all inputs are captured from the parameters of
        // sendException.
        task.execute();

    }


}
