/*
 * Tests for AdManage's network task, parsers and helper calls against TestServer. connect runs the
 * webserviceConnect AsyncTask on a URL and collects JSON results and error-report URLs in separate
 * lists. zone() reads the same zone JSON fixtures under src/test/resources, so parser results can
 * be compared with known files. Further tests cover the mapping of each banner family in parserAd,
 * the third-party tracker list and its exception report, the feedback and exception senders,
 * BlueKai storage and tablet detection under screen qualifiers.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;


import com.bluekai.sdk.BlueKai;
import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.server.AdServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdManageTest extends TestServer {

    private final List<String> json = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    private void connect(String url) throws InterruptedException {
        AdManage.webserviceConnect task = new AdManage.webserviceConnect(RuntimeEnvironment.getApplication());
        task.setOnAdManageLoaded(new AdManageListener() {
            @Override public void getJsonObj(String result) { json.add(result); }
            @Override public void getOnRequestErrorURL(String url) { errors.add(url); }
        });
        task.execute(url);
        // Waiting for FINISHED as well as a first callback lets a task that reports more than one
        // error, as the 404 case does, deliver all of them before the assertions.
        waitUntil(() -> json.size() + errors.size() > 0 && task.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    private static String zone(String name) throws Exception {
        // The path is relative to the module's working directory, and the bytes are decoded as
        // UTF-8.
        return new String(Files.readAllBytes(Paths.get("src/test/resources/adserver/zones", name + ".json")), "UTF-8");
    }

    @Test
    public void webserviceConnectHandsTheZoneAdToTheListener() throws Exception {
        connect(WebServiceDO.SERVER_URL + "101");
        // The expected body is the fixture with surrounding whitespace trimmed, so a trailing
        // newline in the file does not matter.
        assertEquals(Arrays.asList(zone("101").trim()), json);
        assertTrue(errors.isEmpty());
        // The request for zone 101 carries z=101 as its only query parameter.
        assertEquals("/adserver/app.json?z=101", request("ad.adserver.example").uri);
    }

    @Test
    public void webserviceConnectReportsClientAndServerErrorsAndAnEmptyUrl() throws Exception {
        connect("https://t.adserver.example/status/404");
        // errorType follows the status class: 404 gives 4 and, below, 503 gives 5, each with the
        // statusCode appended.
        assertEquals("https://t.adserver.example/e?p=0&errorType=4&statusCode=404", errors.get(0));
        // nothing was read, so the empty result is reported too
        assertEquals("https://t.adserver.example/e?p=0&errorType=1", errors.get(1));
        errors.clear();
        connect("https://t.adserver.example/status/503");
        assertEquals("https://t.adserver.example/e?p=0&errorType=5&statusCode=503", errors.get(0));
        errors.clear();
        // An empty URL produces only the errorType=1 report and never reaches the JSON listener.
        connect("");
        assertEquals(Arrays.asList("https://t.adserver.example/e?p=0&errorType=1"), errors);
        assertTrue(json.isEmpty());
    }

    @Test
    public void parserAdReadsEachBannerTypeFamily() throws Exception {
        WebServiceDO.ResultDO image = AdManage.parserAd(zone("101"));
        assertEquals("1", image.result);
        assertEquals("p-banner", image.p);
        assertEquals(1, image.item.bannerType);
        assertEquals("https://cdn.adserver.example/creative/banner.png", image.item.bannerImage);
        // bannerCode is the part of P before the colon: "AB12:34" gives "AB12".
        assertEquals("AB12:34", image.item.p);
        assertEquals("AB12", image.item.bannerCode);
        assertEquals("0", image.item.hasAction);
        assertEquals("https://cdn.adserver.example/thirdparty/banner.json", image.item.thirdPartyTrackUrl);
        assertEquals("sports", image.item.bluekaiValue);

        WebServiceDO.ItemDO inter = AdManage.parserAd(zone("401")).item;
        assertEquals("1", inter.interstitial_ad);
        assertEquals("https://cdn.adserver.example/creative/banner.png", inter.bannerImage);

        WebServiceDO.ItemDO rich = AdManage.parserAd(zone("402")).item;
        assertEquals("https://www.adcompany.example/top", rich.bannerUrl);
        assertEquals("https://cdn.adserver.example/creative/video.mp4", rich.videoUrl);
        assertEquals("https://www.adcompany.example/right", rich.rightUrl);

        assertEquals("placement-0001", AdManage.parserAd(zone("901")).item.bannerFBContent);

        WebServiceDO.ItemDO nativeAd = AdManage.parserAd(zone("201")).item;
        // Field names such as tilte and imagURL are used as the parser defines them.
        assertEquals("Native title", nativeAd.tilte);
        assertEquals("Native body text", nativeAd.body);
        assertEquals("Example advertiser", nativeAd.advertiser);
        assertEquals("Open", nativeAd.buttonText);
        assertEquals("https://cdn.adserver.example/creative/cover.png", nativeAd.imagURL);

        WebServiceDO.ItemDO video = AdManage.parserAd(zone("104")).item;
        assertEquals("https://cdn.adserver.example/creative/video.mp4", video.v_videoUrl);
        assertEquals("https://cdn.adserver.example/creative/banner.png", video.v_imageUrl);

        WebServiceDO.ItemDO floatVideo = AdManage.parserAd(zone("601")).item;
        assertEquals("https://www.adcompany.example/bottom", floatVideo.fv_bottomBtnUrl);
        assertEquals("https://t.adserver.example/vtrack/floatvideo", floatVideo.fv_vTrack);

        // With no colon in P, the whole value "RC08" becomes bannerCode, and a missing creative
        // reads as an empty string, not null.
        WebServiceDO.ItemDO noContent = AdManage.parserAd(zone("408")).item; // and no colon in P
        assertEquals("RC08", noContent.bannerCode);
        assertEquals("", noContent.bannerImage);

        // A result of "0" still yields a ResultDO but with no item, while text that is not JSON
        // yields null.
        WebServiceDO.ResultDO noAd = AdManage.parserAd("{\"result\":\"0\"}");
        assertEquals("0", noAd.result);
        assertNull(noAd.item);
        assertNull(AdManage.parserAd("not json"));
    }

    @Test
    public void parserThirdPartyReadsImpAndClickAndReportsABrokenList() throws Exception {
        String list = new String(Files.readAllBytes(Paths.get("src/test/resources/adserver/thirdparty/banner.json")), "UTF-8");
        WebServiceDO.thirdPartyItem item = new AdManage().parserThirdParty(list);
        assertEquals(Arrays.asList("https://track.thirdparty.example/imp/1", "https://track.thirdparty.example/imp/2"), item.getImp());
        assertEquals(Arrays.asList("https://track.thirdparty.example/click/1"), item.getClick());

        // A list missing its click array keeps the imp entries, returns an empty click list and
        // posts a JSONException report.
        WebServiceDO.thirdPartyItem broken = new AdManage().parserThirdParty("{\"imp\":[\"https://track.thirdparty.example/imp/1\"]}");
        assertEquals(1, broken.getImp().size());
        assertTrue(broken.getClick().isEmpty());
        AdServer.Request report = request("%2FJSONException%2F");
        assertEquals("POST", report.method);
        // The URI is passed as the assertion message so a failure shows the path that was actually
        // sent.
        assertTrue(report.uri, report.uri.contains("%2F0%2FJSONException%2F0%2F"));
        assertTrue(report.body.contains("org.json.JSONException"));
    }

    @Test
    public void feebackUrlAndSendExceptionReachTheServer() throws Exception {
        new AdManage.feebackURL().execute("https://t.adserver.example/imp/banner-image");
        assertEquals("GET", request("t.adserver.example/imp/banner-image").method);

        new AdManage().sendException("zone7", "ad9", "trace text", "Api");
        AdServer.Request report = request("exception-collector.example/sdk_exception");
        // The encoded filename is two date-like segments, then zone, API tag and ad id, then a
        // number and a 36-character UUID. Arguments passed as (zone7, ad9, …, Api) therefore
        // appear in the order zone7/Api/ad9.
        assertTrue(report.uri, report.uri.matches(".*filename=\\d{4}-\\d{2}%2F\\d{4}-\\d{2}-\\d{2}%2Fzone7%2FApi%2Fad9%2F\\d+-[0-9a-f-]{36}"));
        assertEquals("trace text", report.body);
    }

    @Test
    public void sendBluekaiStoresTheSiteValueAndOptIn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AdManage().sendBluekai(activity, activity, "site1", "sports", "1.0", true);
        // getInstance with the same site id reads back the store that sendBluekai wrote.
        BlueKai blueKai = BlueKai.getInstance(activity, activity, false, true, "site1", "1.0", null, null, true);
        assertEquals("sports", blueKai.get("velvozo"));
        assertTrue(blueKai.getOptInPreference());

        // A second call overwrites the stored value and turns the opt-in preference off.
        new AdManage().sendBluekai(activity, activity, "site1", "firsttime", "1.0", false);
        assertEquals("firsttime", blueKai.get("velvozo"));
        assertFalse(blueKai.getOptInPreference());
    }

    @Test
    public void isTabletDeviceIsFalseOnAPhone() {
        // The default Robolectric screen is not xlarge, so no tablet is reported.
        assertFalse(AdManage.isTabletDevice(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "xlarge-hdpi")
    public void isTabletDeviceIsTrueOnALargeScreenOfAListedDensity() {
        assertTrue(AdManage.isTabletDevice(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "xlarge-ldpi")
    public void isTabletDeviceIsFalseOnALargeScreenOfAnUnlistedDensity() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(AdManage.isTabletDevice(context));
    }
}
