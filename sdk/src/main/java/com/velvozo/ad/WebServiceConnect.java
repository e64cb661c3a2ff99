/*
 * Performs one HTTP GET per task and hands the outcome to an optional Handler as a Message. The
 * two-argument constructor checks connectivity once, and when offline no request is made. The URL
 * is WebServiceUrl followed by FuncName from the first func object. A 200 body is kept in the
 * static jsonValue and, by ParserType, either parsed from JSON into a ResultDO or passed on as the
 * raw string, with what set to 1; failures give a Message with what 0 and no obj.
 */
package com.velvozo.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceConnect extends AsyncTask<WebServiceDO.WebServiceFuncDO, Void, Message> {

    private String JSON_RETURN_DATA = "JSON's Data";

    private Context context;
    private Handler handler = null;
    /**
     * Fixed at construction; the no-argument constructor leaves it false, so such a task never
     * connects.
     */
    private boolean isConnect = false;

    public WebServiceConnect() {
        super();
    }

    public WebServiceConnect(Context context, Handler handler) {
        super();
        this.context = context;
        this.handler = handler;
        this.isConnect = checkNetworkStatus();
    }
    /**
     * Static, so it holds the latest successful body from any instance; a failed request leaves
     * the earlier value in place.
     */
    public static String jsonValue = null;



    @Override
    protected void onPostExecute(Message result) {
        super.onPostExecute(result);
        // dispatchMessage runs on the calling thread, which is the UI thread in onPostExecute, not
        // through the handler's queue.
        if (handler != null)
            handler.dispatchMessage(result);
    }

    /**
     * 確認網路狀態.
     *
     * @return 是否已連上網路
     */
    private boolean checkNetworkStatus()
    {
        // Uses the context given to the two-argument constructor; no active network, where
        // getActiveNetworkInfo returns null, counts as offline.
        ConnectivityManager mConnectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = mConnectivity.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected())
            return false;
        else
            return true;
    }

    @Override
    protected Message doInBackground(WebServiceDO.WebServiceFuncDO... params) {
        Message msg = new Message();
        try {
            StringBuilder jsonString = new StringBuilder();
            HttpURLConnection connection;
            String valueHttp = null;
            if (this.isConnect)
            {
                try
                {
                    int statusCode = -1;
                    // The two parts are joined with no separator between them.
                    URL url = new URL(params[0].WebServiceUrl+params[0].FuncName);

                    if (handler != null)
                    {
                        // Posted through the handler's queue before the connection opens, as a
                        // start signal with no obj.
                        handler.sendEmptyMessage(1);
                    }
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    // Five seconds to connect and five per read; a timeout throws into the catch
                    // below and leaves valueHttp null.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.connect();
                    statusCode = connection.getResponseCode();

                    // Any status but 200 leaves valueHttp null, the same outcome as a network
                    // error.
                    if(statusCode == HttpURLConnection.HTTP_OK) {
                        // get the InputStream and connect InputStreamReader with BufferedReader
                        InputStream is = connection.getInputStream();
                        InputStreamReader isReader = new InputStreamReader(is);
                        BufferedReader br = new BufferedReader(isReader);

                        String line;

                        while ((line = br.readLine()) != null) {
                            jsonString.append(line);
                        }


                        valueHttp = jsonString.toString();


                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // Offline, non-200 and failed requests all end here with what still 0 and no obj.
            if (valueHttp == null)
            {
                return msg;
            }

            jsonValue = valueHttp;
            // A ParserType other than these two leaves what at 0, even though the body was read
            // and stored in jsonValue.
            if (params[0].ParserType == WebServiceDO.ParserType.ParserAd)
            {
                msg.what = 1;
                msg.obj = parserAd(valueHttp);
            }
            else if (params[0].ParserType == WebServiceDO.ParserType.ParserFeeBack)
            {
                msg.what = 1;
                msg.obj = valueHttp;
            }

            return msg;
        }
        catch (Exception ex)
        {
            // A failed parse gives the same empty Message as a failed request.
            return new Message();
        }
    }

    /**
     * If the JSON does not parse, jo stays null and the next line throws. That exception is caught
     * in doInBackground, which then returns an empty Message.
     */
    private WebServiceDO.ResultDO parserAd(String response)
    {
        WebServiceDO.ResultDO wsdo = (new WebServiceDO()).new ResultDO();
        JSONObject jo = null;
        try
        {
            jo = new JSONObject(response);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        wsdo.result = jo.optString("result");
        wsdo.error_msg = jo.optString("error_msg");

        // optJSONObject returns null when item is absent or not an object, leaving wsdo.item null,
        // so readers of the result must check it.
        JSONObject joItem = jo.optJSONObject("item");
        if (joItem != null)
        {
            //廣告資訊
            wsdo.item = (new WebServiceDO()).new ItemDO();
            wsdo.item.bannerUrlType = joItem.optString("bannerUrlType");
            wsdo.item.bannerUrl = joItem.optString("bannerUrl");
            wsdo.item.mediaType = joItem.optString("mediaType");
            wsdo.item.impTarck = joItem.optString("impTarck");
            wsdo.item.icon = joItem.optString("icon");
            wsdo.item.iconDisplay = joItem.optString("iconDisplay");
            wsdo.item.iconUrl = joItem.optString("iconUrl");
            // optInt gives 0 when bannerType is absent or not a number, which lands in the final
            // else branch.
            wsdo.item.bannerType = joItem.optInt("bannerType");
            // Types 6 and 9 read bannerContent as an object; an absent one reads as empty. Type 6
            // replaces bannerUrl with topUrl.
            if (wsdo.item.bannerType == 6)
            {
                //原生廣告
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
                wsdo.item.bannerUrl = wsdo.item.topUrl;
            }
            else if (wsdo.item.bannerType == 8)
            {
                //FB中繼
                wsdo.item.bannerFBContent = joItem.optString("bannerContent");
            }
            else if(wsdo.item.bannerType ==9) {
                JSONObject content = joItem.optJSONObject("bannerContent");
                if (content == null) content = new JSONObject();
                wsdo.item.tilte = content.optString("title");
                wsdo.item.body = content.optString("content");
                wsdo.item.advertiser = content.optString("advertiser");
                wsdo.item.buttonText = content.optString("button_text");
                wsdo.item.imagURL = content.optString("image");
            }
            else
            {
                // Every other type, 0 included, stores bannerContent as a string in bannerImage.
                wsdo.item.bannerImage = joItem.optString("bannerContent");
            }
            wsdo.item.hasTrack = joItem.optString("hasTrack");
            wsdo.item.trackUrl = joItem.optString("trackUrl");
            // hasAction is not read from the JSON; it is set to "0" for every item.
            wsdo.item.hasAction = "0";
            // optString returns an empty string for a missing P, so the split below never sees
            // null.
            wsdo.item.p = joItem.optString("P");
            // bannerCode is the part of P before its first ':', for example "123:45" gives "123";
            // a P with no colon is the code itself.
            wsdo.item.bannerCode = wsdo.item.p.split(":", 2)[0];

        }

        return wsdo;
    }



}
