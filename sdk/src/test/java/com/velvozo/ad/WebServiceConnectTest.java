/*
 * Runs WebServiceConnect against the local server and collects what it posts to a main-looper
 * handler. execute fills a WebServiceFuncDO with a URL, a function name and a parser type, starts
 * the task, and waits for the first result. ParserAd posts a ResultDO, ParserFeeBack posts the
 * reply text, and a failure posts what 0 with no object, kept as null.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebServiceConnectTest extends TestServer {

    /**
     * Results in arrival order. A test that runs two requests clears the list in between.
     */
    private final List<Object> results = new ArrayList<>();

    private void execute(String url, String func, WebServiceDO.ParserType type) throws InterruptedException {
        // The handler runs on the main looper, which waitUntil idles, so results only fill while
        // it polls.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                // what 1 without obj is the "connecting" signal sent before the request
                if (msg.obj != null || msg.what == 0) results.add(msg.obj);
            }
        };
        // WebServiceFuncDO is an inner class, so it needs an enclosing WebServiceDO.
        WebServiceDO.WebServiceFuncDO funcDO = new WebServiceDO().new WebServiceFuncDO();
        funcDO.WebServiceUrl = url;
        funcDO.FuncName = func;
        funcDO.ParserType = type;
        new WebServiceConnect(RuntimeEnvironment.getApplication(), handler).execute(funcDO);
        waitUntil(() -> !results.isEmpty());
    }

    @Test
    public void parserAdRequestGivesTheParsedAd() throws Exception {
        execute(WebServiceDO.SERVER_URL, "201", WebServiceDO.ParserType.ParserAd);
        WebServiceDO.ResultDO ad = (WebServiceDO.ResultDO) results.get(0);
        // Zone 201 parses to result 1, banner type 9 and code NA01, the same ad that
        // CFNativeAdTest loads.
        assertEquals("1", ad.result);
        assertEquals(9, ad.item.bannerType);
        assertEquals("Native title", ad.item.tilte);
        assertEquals("NA01", ad.item.bannerCode);
    }

    @Test
    public void feedbackRequestGivesTheResponseText() throws Exception {
        execute("https://cdn.adserver.example/thirdparty/", "banner.json", WebServiceDO.ParserType.ParserFeeBack);
        assertEquals("{\"imp\":[\"https://track.thirdparty.example/imp/1\",\"https://track.thirdparty.example/imp/2\"],"
                + "\"click\":[\"https://track.thirdparty.example/click/1\"]}", results.get(0));
    }

    @Test
    public void aFailedRequestOrAReplyThatIsNoJsonGivesAnEmptyMessage() throws Exception {
        // A 500 status gives null, and so does zone 406, whose reply is not JSON.
        execute("https://t.adserver.example/status/", "500", WebServiceDO.ParserType.ParserFeeBack);
        assertNull(results.get(0));
        results.clear();
        execute(WebServiceDO.SERVER_URL, "406", WebServiceDO.ParserType.ParserAd);
        assertNull(results.get(0));
    }

    @Test
    public void anAdWithoutItsContentOrAColonInPReadsEmptyParts() throws Exception {
        execute(WebServiceDO.SERVER_URL, "408", WebServiceDO.ParserType.ParserAd);
        WebServiceDO.ResultDO ad = (WebServiceDO.ResultDO) results.get(0);
        // Zone 408 lacks its content and a colon in p. The code still reads RC08, and the missing
        // image reads as an empty string.
        assertEquals("RC08", ad.item.bannerCode);
        assertEquals("", ad.item.bannerImage);
    }
}
