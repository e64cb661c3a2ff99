/*
 * Fetches ad responses over HTTP on background threads, turns their JSON into WebServiceDO
 * objects, and reports failures in two ways: as tracking URLs handed to an AdManageListener, and
 * as stack-trace uploads made through sendException. webserviceConnect fetches the ad and passes
 * the raw body to getJsonObj; the caller is then expected to run parserAd on that string.
 * feebackURL sends a request to a tracking URL and only records the status code. parserThirdParty
 * reads impression and click URL lists. isTabletDevice classifies the screen from its size class
 * and density.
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
     * Sent as the zone and ad identifiers when parserThirdParty reports a JSON failure; they stay
     * "0" until the setters are called.
     */
    private String zoneId = "0";
    private String adID = "0";

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setAdid(String adID) {
        this.adID = adID;
    }

    /**
     * Takes one URL as its first execute argument and returns the response body, "" or an error
     * marker string; onPostExecute then decides which listener callback fires. Set the listener
     * before execute, because doInBackground reads it as well.
     */
    public static class webserviceConnect extends AsyncTask<String, Void, String> {
        public Context context;
        AdManageListener mAdManageListener;
        private AsyncTask mMyTask;
        /**
         * Static, so it holds the result of whichever instance finished last and is shared by all
         * of them.
         */
        public static String jsonValue;
        private String zoneId = "0";
        private String adID = "0";

        public webserviceConnect(Context context) {
            this.context = context;
        }

        /**
         * Reads the whole body of a 200 response into one string. On a 4xx or 5xx response it
         * reports an error URL and returns "". On an exception it reports both an error URL and a
         * stack trace, then returns "error" or "error1", or "end" for an IOException.
         */
        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection connection = null;
            StringBuilder sb = new StringBuilder();
            int responseCode = -1;
            // Records how far the request got before an exception: 0 before the URL is parsed,
            // then 1 to 5 after each step. It is sent as lineNum, so a value of 4 means connect()
            // returned but getResponseCode() did not.
            int line_Number = 0;
            try {

                // A missing or empty URL sends no request, and onPostExecute treats the "" result
                // as an error of type 1.
                if (strings[0] == null || strings[0].length() < 1) {
                    return "";
                }
                URL url = new URL(strings[0]);
                line_Number = 1;


                connection = (HttpURLConnection) url.openConnection();
                line_Number = 2;
                connection.setDoInput(true);
                // Each timeout is 3000 ms. Going past either one ends up in the
                // SocketTimeoutException handler.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                line_Number = 3;
                connection.connect();

                line_Number = 4;

                responseCode = connection.getResponseCode();

                line_Number = 5;
                // readLine strips line breaks, so a multi-line JSON body is joined into one line;
                // JSON parsing is unaffected.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    InputStreamReader isReader = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isReader);
                    String readString;
                    while ((readString = br.readLine()) != null) {
                        sb.append(readString);
                    }
                } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    // Status codes 400 to 499 report errorType 4, and status codes 500 and up
                    // report errorType 5, each with the status code appended. For example, a 404
                    // adds "&statusCode=404". The body is not read here, so sb stays empty and
                    // onPostExecute also reports errorType 1.
                    String adid = "0";
                    String errorUrl = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", adid, "4");
                    errorUrl += "&statusCode=" + responseCode;
                    if (mAdManageListener != null) {
                        mAdManageListener.getOnRequestErrorURL(errorUrl);
                    }
                } else if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    String adid = "0";
                    String errorUrl = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", adid, "5");
                    errorUrl += "&statusCode=" + responseCode;
                    if (mAdManageListener != null) {
                        mAdManageListener.getOnRequestErrorURL(errorUrl);
                    }
                }
            } catch (SSLHandshakeException sslhe) {

                // The marker replaces any partial body: "error" if nothing was read yet, or
                // "error1" if some lines had already been appended before the failure. Every
                // exception handler below follows this same pattern.
                if (sb.length() == 0) {
                    sb.append("error");
                } else {
                    sb.setLength(0);
                    sb.append("error1");
                }

                String adid = "0";
                String exception = "SSLHandshake";
                String errors = "";
                // The resulting URL carries errorType 6 plus statusCode, catch, lineNum and
                // exception. For a handshake failure during connect this gives statusCode=-1,
                // catch=error, lineNum=3 and exception=SSLHandshake.
                String errorUrl = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", adid, "6");
                errorUrl += "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                // Empty identifiers are replaced with "0" before they go into the exception
                // upload's file path. The replacement persists in the fields.
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                // Renders the full stack trace into a string so it can be posted as the body of
                // the exception upload.
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                sslhe.printStackTrace(w);
                w.close();
                errors = cw.toString();
                setSendException(zoneId, adID, errors);

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            } catch (IllegalStateException ise) {


                // Unlike the other handlers, this one also prints the trace to standard error.
                ise.printStackTrace();
                if (sb.length() == 0) {
                    sb.append("error");
                } else {
                    sb.setLength(0);
                    sb.append("error1");
                }

                String adid = "0";
                String exception = "IllegalState";
                String errors = "";
                String errorUrl = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", adid, "6");
                errorUrl += "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                ise.printStackTrace(w);
                w.close();
                errors = cw.toString();
                setSendException(zoneId, adID, errors);

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            } catch (SocketTimeoutException ste) {

                if (sb.length() == 0) {
                    sb.append("error");
                } else {
                    sb.setLength(0);
                    sb.append("error1");
                }

                String adid = "0";
                String exception = "SocketTimeout";
                String errors = "";
                String errorUrl = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", adid, "6");
                errorUrl += "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                ste.printStackTrace(w);
                w.close();
                errors = cw.toString();
                setSendException(zoneId, adID, errors);

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            } catch (SecurityException se) {

                if (sb.length() == 0) {
                    sb.append("error");
                } else {
                    sb.setLength(0);
                    sb.append("error1");
                }

                String adid = "0";
                String exception = "Security";
                String errors = "";
                String errorUrl = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", adid, "6");
                errorUrl += "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                se.printStackTrace(w);
                w.close();
                errors = cw.toString();
                setSendException(zoneId, adID, errors);

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            } catch (ProtocolException pe) {

                if (sb.length() == 0) {
                    sb.append("error");
                } else {
                    sb.setLength(0);
                    sb.append("error1");
                }

                String adid = "0";
                String exception = "Protocol";
                String errorUrl = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", adid, "6");
                errorUrl += "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                String errors = "";
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                pe.printStackTrace(w);
                w.close();
                errors = cw.toString();
                setSendException(zoneId, adID, errors);

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            } catch (HttpRetryException hre) {

                if (sb.length() == 0) {
                    sb.append("error");
                } else {
                    sb.setLength(0);
                    sb.append("error1");
                }

                String adid = "0";
                String exception = "HttpRetry";
                String errorUrl = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", adid, "6");
                errorUrl += "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                String errors = "";
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                hre.printStackTrace(w);
                w.close();
                errors = cw.toString();
                setSendException(zoneId, adID, errors);

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            } catch (RuntimeException re) {

                // The specific IOException subclasses and the IllegalState and Security cases are
                // caught above, so this handler covers every other unchecked exception.
                if (sb.length() == 0) {
                    sb.append("error");
                } else {
                    sb.setLength(0);
                    sb.append("error1");
                }

                String adid = "0";
                String exception = "Runtime";
                String errorUrl = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", adid, "6");
                errorUrl += "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                String errors = "";
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                re.printStackTrace(w);
                w.close();
                errors = cw.toString();
                setSendException(zoneId, adID, errors);

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            } catch (IOException io) {

                // Catches IOExceptions not matched above, such as a malformed URL or a connection
                // failure. It is the only handler that returns early.
                if (sb.length() == 0) {
                    sb.append("error");
                } else {
                    sb.setLength(0);
                    sb.append("error1");
                }

                String adid = "0";
                String exception = "IO";
                String errorUrl = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", adid, "6");
                errorUrl += "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                String errors = "";
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                io.printStackTrace(w);
                w.close();
                errors = cw.toString();
                setSendException(zoneId, adID, errors);

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

                // "end" makes onPostExecute skip both callbacks, because the error URL was already
                // sent just above.
                return "end";

            } catch (Exception e) {
                // Catches checked exceptions that are not IOExceptions. The exception label is
                // sent as "I".
                if (sb.length() == 0) {
                    sb.append("error");
                } else {
                    sb.setLength(0);
                    sb.append("error1");
                }

                String adid = "0";
                String exception = "I";
                String errorUrl = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", adid, "6");
                errorUrl += "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + line_Number + "&exception=" + exception;
                String errors = "";
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                e.printStackTrace(w);
                w.close();
                errors = cw.toString();
                setSendException(zoneId, adID, errors);

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            } finally {
                // Runs on every path, including the early returns, so the connection is always
                // released.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Holds the body, "" for a non-200 response, or an error marker from a handler that
            // did not return early.
            return sb.toString();
        }

        /**
         * Runs on the main thread after doInBackground and routes its result to a listener
         * callback.
         */
        @Override
        protected void onPostExecute(String s) {
            jsonValue = s;
            // An empty result covers an empty URL, any non-200 status and a 200 response with an
            // empty body; all of these report errorType 1.
            if (s.equals("") || s == null) {
                String errorUrl = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", "0", "1");

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }
            } else {
                // Any other non-empty string, including the "error" and "error1" markers, is
                // passed to getJsonObj as if it were a response body.
                if (!s.equals("end")) {
                    if (mAdManageListener != null) {

                        mAdManageListener.getJsonObj(s);
                    }
                }
            }
        }

        /**
         * Both doInBackground and onPostExecute read this listener, so it must be set before
         * execute is called.
         */
        public void setOnAdManageLoaded(final AdManageListener Linstener) {
            this.mAdManageListener = Linstener;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public void setAdid(String adID) {
            this.adID = adID;
        }

        /**
         * Starts a separate upload task through a fresh AdManage instance; this task does not wait
         * for that upload to finish.
         */
        public void setSendException(String zoneID, String adID, String errors) {
            AdManage adManage = new AdManage();
            adManage.sendException(zoneID, adID, errors);
        }
    }

    /**
     * Sends a request to the URL given as the first execute argument and yields its status code,
     * or 0 if the URL is empty or an IOException occurs.
     */
    public static class feebackURL extends AsyncTask<String, Integer, Integer> {

        private String zoneId = "0";
        private String adID = "0";

        public feebackURL() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... strings) {

            HttpURLConnection connection = null;
            int responseCode = -1;

            try {
                // An empty URL returns 0 without any network activity.
                if (strings[0] == null || strings[0].length() < 1) {
                    return 0;
                }
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                // Sends the platform's default HTTP agent string, so the request identifies itself
                // like the device's other HTTP traffic.
                connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
                connection.connect();

                // The status code is the only result; the response body is never read.
                responseCode = connection.getResponseCode();

                return responseCode;
            } catch (IOException io) {
                // The trace goes both to standard error and to the exception upload below.
                io.printStackTrace();

                String errors = "";
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }

                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                io.printStackTrace(w);
                w.close();
                errors = cw.toString();
                setSendException(zoneId, adID, errors);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // This is reached only after the IOException handler.
            return 0;
        }

        /**
         * Both branches return without doing anything, so the status code has no effect here.
         */
        @Override
        protected void onPostExecute(Integer s) {
            if (s == 200 || (s >= 400 && s < 500) || (s >= 500)) {
                return;
            } else {
                return;
            }
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public void setAdid(String adID) {
            this.adID = adID;
        }

        public void setSendException(String zoneID, String adID, String errors) {
            AdManage adManage = new AdManage();
            adManage.sendException(zoneID, adID, errors);
        }
    }

    /**
     * Turns an ad JSON string into a ResultDO. It returns null when the string is not valid JSON.
     * Missing string keys come back as "", and a missing item object leaves item unset.
     */
    public static WebServiceDO.ResultDO parserAd(String strJson) {
        WebServiceDO.ResultDO wsdo = new WebServiceDO().new ResultDO();

        JSONObject jo = null;
        try {
            jo = new JSONObject(strJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException leaves jo null, so null is returned instead of an empty result.
        if (jo == null) {
            wsdo = null;

        } else {
            // optString returns "" for an absent key, so these fields are never null after
            // parsing.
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

                // Types 4, 5 and 6 additionally read interstitial_ad from a nested "zone" object.
                if (wsdo.item.bannerType == 4 || wsdo.item.bannerType == 5 || wsdo.item.bannerType == 6) {
                    JSONObject zoneContent = joItem.optJSONObject("zone");
                    wsdo.item.interstitial_ad = zoneContent.optString("interstitial_ad");
                }

                // For bannerType 6, 9 and 11, bannerContent is read as an object (empty when it is
                // missing), while for 8, 10 and the other types it is read as a string.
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
                    // For type 6 the click-through URL is replaced by the content's topUrl, so the
                    // bannerUrl read above is discarded.
                    wsdo.item.bannerUrl = wsdo.item.topUrl;
                } else if (wsdo.item.bannerType == 8) {
                    wsdo.item.bannerFBContent = joItem.optString("bannerContent");

                } else if (wsdo.item.bannerType == 9) {

                    JSONObject content = joItem.optJSONObject("bannerContent");
                    if (content == null) content = new JSONObject();
                    wsdo.item.tilte = content.optString("title");
                    wsdo.item.body = content.optString("content");
                    wsdo.item.advertiser = content.optString("advertiser");
                    wsdo.item.buttonText = content.optString("button_text");
                    wsdo.item.imagURL = content.optString("image");

                } else if (wsdo.item.bannerType == 10) {
                    wsdo.item.bannerAdMobContent = joItem.optString("bannerContent");

                } else if (wsdo.item.bannerType == 11) {
                    JSONObject content = joItem.optJSONObject("bannerContent");
                    if (content == null) content = new JSONObject();
                    wsdo.item.v_videoUrl = content.optString("video");
                    wsdo.item.v_imageUrl = content.optString("image");
                } else {
                    // Any type not listed, including 0 when bannerType is missing, treats
                    // bannerContent as a plain image URL string.
                    wsdo.item.bannerImage = joItem.optString("bannerContent");
                }

                wsdo.item.hasTrack = joItem.optString("hasTrack");
                wsdo.item.trackUrl = joItem.optString("trackUrl");
                wsdo.item.thirdPartyTrack = joItem.optString("thirdPartyTrack");
                wsdo.item.thirdPartyTrackUrl=joItem.optString("thirdPartyTrackUrl");
                wsdo.item.clickMarco = joItem.optString("clickMarco");
                // Always "0" here; it is not read from the JSON.
                wsdo.item.hasAction = "0";
                wsdo.item.p = joItem.optString("P");
                // bannerCode is the text before the first colon, for example "123:abc" gives
                // "123"; a value without a colon is the code itself.
                wsdo.item.bannerCode = wsdo.item.p.split(":", 2)[0];
            }
        }
        return wsdo;
    }

    /**
     * Reads the "imp" and "click" string arrays into lists on a thirdPartyItem. If a key is
     * missing or an element is not a string, the error is uploaded and the partly filled item is
     * returned. For example, a valid "imp" with a missing "click" returns imp set and click unset.
     */
    public WebServiceDO.thirdPartyItem parserThirdParty(String strJson) {
        WebServiceDO.thirdPartyItem tpItem = new WebServiceDO().new thirdPartyItem();
        JSONObject jo = null;
        try {
            jo = new JSONObject(strJson);

            if (jo != null) {
                // getJSONArray throws instead of returning null, so a missing array jumps straight
                // to the catch block.
                JSONArray impjsonArray = jo.getJSONArray("imp");
                ArrayList<String> impArray = new ArrayList<>();
                for (int i = 0; i < impjsonArray.length(); i ++)
                {
                    impArray.add(impjsonArray.getString(i));
                }
                tpItem.imp  = impArray;

                JSONArray clickjsonArray = jo.getJSONArray("click");
                ArrayList<String> clickArray = new ArrayList<>();
                for (int i = 0; i <clickjsonArray.length(); i ++)
                {
                    clickArray.add(clickjsonArray.getString(i));
                }
                tpItem.click = clickArray;

            } else {
                tpItem = null;
            }
        } catch (JSONException e) {
            // Uploads the trace using this instance's zoneId and adID; the method itself does not
            // rethrow.
            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter(cw);
            e.printStackTrace(w);
            w.close();
            String errors = cw.toString();
            sendException(zoneId,adID,errors);
        }
        // This is never null after the JSON parses, because the JSONObject constructor does not
        // yield null.
        return tpItem;
    }

    /**
     * Returns true only when the screen size class is large or xlarge and densityDpi equals one of
     * the listed standard densities. Any other density returns false even on a large screen.
     */
    public static boolean isTabletDevice(Context activityContext) {
        boolean device_large = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // For example, a large screen at 320 dpi matches DENSITY_XHIGH and is treated as a tablet,
        // while 213 dpi matches none of the listed values and is not.
        if (device_large) {
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
                return true;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                return true;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_TV) {
                return true;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
                return true;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_280) {
                return true;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_400) {
                return true;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
                return true;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_560) {
                return true;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts body as plain text in a background task whose object key is built from today's date,
     * the zone, the ad id, the current epoch seconds and a random UUID. The result is discarded,
     * and failures are swallowed inside the task.
     */
    public void sendException(final String zone,final String adid, final String body) {
        AsyncTask<String, Void, Integer> mTask = new AsyncTask<String, Void, Integer>() {

            @Override
            protected void onPreExecute()
            {

            }

            @Override
            protected Integer doInBackground(String... strings) {

                HttpURLConnection urlConnection = null;
                try {

                    // The date uses the default locale and time zone in yyyy-MM-dd form.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date now = new Date();
                    String currentDate = sdf.format(now);

                    String zoneID = zone;
                    String id = adid;
                    UUID uuid = UUID.randomUUID();
                    // Integer division turns milliseconds into whole seconds.
                    Long tsLong = System.currentTimeMillis()/1000;
                    String ts = tsLong.toString();
                    String fileName = ts+"-"+uuid;
                    // %2F is the URL-encoded slash, so the filename parameter reads as
                    // date/zone/id/seconds-uuid. For zone "7", id "0" and 1700000000 seconds, it
                    // becomes the date, then 7, 0 and "1700000000-" followed by the UUID, all
                    // separated by %2F.
                    String combination = String.format("%s%s%s%s%s%s%s", currentDate,"%2F",zoneID,"%2F",id,"%2F",fileName);
                    String postURL = "https://sdk-logs.example/sdk_exception?bucket=cf-sdk-exception&filename="+combination;

                    URL url = new URL(postURL);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);

                    OutputStream os = urlConnection.getOutputStream();
                    DataOutputStream writer = new DataOutputStream(os);
                    // writeBytes writes one byte per char from the low eight bits, which matches
                    // the text of ASCII stack traces.
                    writer.writeBytes(body);

                    // Reading the response code completes the POST and waits for the server's
                    // reply.
                    return urlConnection.getResponseCode();
                } catch (Exception e) {
                    // Any failure, including network errors, yields null instead of propagating.
                    return null;
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            protected void onPostExecute(int error) {
            }
        };

        // execute takes no arguments; the zone, id and body come from the captured final
        // parameters.
        mTask.execute();
    }
}
