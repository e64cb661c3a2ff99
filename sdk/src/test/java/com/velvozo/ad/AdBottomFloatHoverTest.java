/*
 * Tests AdBottomView and AdFloatHover against the test ad server. Each helper registers a listener
 * that appends an event name to the events list, so tests can assert the exact order of callbacks.
 * A test waits for the first callback after getAd, then checks the hits sent for the impression
 * and the click. It taps links by calling the WebView client directly and closes the ad through
 * its close button. Zones 801 and 851 serve a bottom and a hover ad, 101 serves another type and
 * 999 serves nothing.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.velvozo.ad.Listener.AdBottomListener;
import com.velvozo.ad.Listener.AdFloatHoverListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdBottomFloatHoverTest extends TestServer {

    private Activity activity;
    /**
     * JUnit creates a new instance for each test, so this list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test gets a freshly resumed activity, so setContentView and started-activity checks
        // begin from a clean state.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AdBottomView bottom() {
        AdBottomView bottom = new AdBottomView(activity);
        activity.setContentView(bottom);
        bottom.setOnAdBottomViewListener(new AdBottomListener() {
            @Override public void OnAdBottomLoadSuccess() { events.add("success"); }
            @Override public void OnAdBottomLoadFail() { events.add("fail"); }
            @Override public void OnAdBottomClick() { events.add("click"); }
            @Override public void OnAdBottomClose() { events.add("close"); }
        });
        return bottom;
    }

    /**
     * This stands in for a tap on a link inside the ad page by passing the URL straight to the
     * WebViewClient the ad view installed.
     */
    private static void tapLink(WebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void aBottomAdShowsTracksOpensAndCloses() throws Exception {
        AdBottomView bottom = bottom();
        bottom.getAd(801, false);
        // The wait ends at the first callback, and the assertion below requires it to be success
        // alone.
        waitUntil(() -> !events.isEmpty());
        assertEquals(List.of("success"), events);
        assertTrue(ShadowLog.getLogsForTag("VelvoZo-Debug-Log").isEmpty()); // no debug output asked for
        // The ad request carries the zone first and adid=0.
        assertTrue(request("ad.adserver.example/adserver/app.json").uri.startsWith("/adserver/app.json?z=801&adid=0&"));
        bottom.show();
        WebView web = bottom.findViewById(1);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Bottom ad"));
        // The show triggers these impression hits.
        request("t.adserver.example/imp?z=801&d=2");
        assertTrue(request("dmp.dmp-partner.example/dmpreceiver/viewreceiver").uri.contains("DMP_TYPE=APP&info=BT37,1&appid=0"));
        request("cft.adserver.example/dmp/sdk?track_type=imp");
        request("cavtwnyvhzqvij452mjzixntm.t.ssp.hinet.net/pixel?bd=0&t=cfapp");
        request("track.thirdparty.example/imp/1");

        // The page-finished callback is driven by hand before the close button is taken as the
        // view's last child.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        ImageView close = (ImageView) last(bottom); // added after the icon
        tapLink(web, "https://www.adcompany.example/bottom");
        // A tap starts an activity whose data is the tapped link.
        assertEquals("https://www.adcompany.example/bottom", shadowOf(activity).getNextStartedActivity().getDataString());
        request("dmp.dmp-partner.example/dmpreceiver/clickreceiver");
        request("track.thirdparty.example/click/1");
        close.performClick();
        assertEquals(List.of("success", "click", "close"), events);
        // Closing reports close after the earlier click and leaves the bottom view with no
        // children.
        assertEquals(0, bottom.getChildCount());
    }

    @Test
    public void aTapOnABottomAdFiresTheClickTrackersOfTheShownAdAlone() throws Exception {
        AdBottomView bottom = bottom();
        bottom.getAd(801);
        waitUntil(() -> !events.isEmpty());
        bottom.show();
        request("track.thirdparty.example/imp/2");
        // Clearing the log means the hits counted from here on come only from the second show.
        server.clear();
        bottom.show(); // the same ad again
        request("track.thirdparty.example/imp/2");
        WebView web = bottom.findViewById(1);
        tapLink(web, "https://www.adcompany.example/bottom");
        // Two shows of the same ad send the impression each time, yet one tap sends the click
        // tracker exactly once.
        sentOnce("track.thirdparty.example/click/1");
    }

    @Test
    public void autoShowShowsOnLoadAndReleaseAdRemovesIt() throws Exception {
        AdBottomView bottom = bottom();
        // setAutoShow is called before getAd, so the WebView is present as soon as the wait ends,
        // with no show() call.
        bottom.setAutoShow();
        bottom.getAd(801, true);
        waitUntil(() -> !events.isEmpty());
        assertTrue(bottom.findViewById(1) instanceof WebView);
        bottom.releaseAd();
        assertEquals(0, bottom.getChildCount());
    }

    @Test
    public void anotherTypeOrNoAdFails() throws Exception {
        AdBottomView bottom = bottom();
        bottom.getAd(101);
        waitUntil(() -> !events.isEmpty());
        bottom.getAd(999);
        // This waits for a second callback, since the first failure alone already ends the earlier
        // wait.
        waitUntil(() -> events.size() == 2);
        assertEquals(List.of("fail", "fail"), events);
    }

    /**
     * The page and the hover are siblings in a FrameLayout, and the hover is added last so it is
     * drawn above the page.
     */
    private AdFloatHover hover(ScrollView page) {
        AdFloatHover hover = new AdFloatHover(activity);
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(page);
        screen.addView(hover);
        activity.setContentView(screen);
        hover.setOnAdFloatHoverListener(new AdFloatHoverListener() {
            @Override public void onSuccessToAdFloatHover() { events.add("success"); }
            @Override public void onFailToAdFloatHover() { events.add("fail"); }
            @Override public void onClickToAAdFloatHover() { events.add("click"); }
            @Override public void onCloseToAdFloatHover() { events.add("close"); }
        });
        return hover;
    }

    @Test
    public void aFloatHoverAdFollowsTheScrollOpensAndCloses() throws Exception {
        ScrollView page = new ScrollView(activity);
        View article = new View(activity);
        // The 5000 px article makes the page tall enough to scroll 300 px down.
        article.setMinimumHeight(5000);
        page.addView(article);
        AdFloatHover hover = hover(page);
        hover.getAd(851);
        waitUntil(() -> !events.isEmpty());
        assertEquals(List.of("success"), events);
        // The scroll view is handed over before show().
        hover.setScrollview(page);
        hover.show();
        WebView web = hover.findViewById(1);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("document.write('Hover ad');"));
        request("t.adserver.example/imp?z=851&d=2");
        assertTrue(request("dmp.eland-tech.com/dmpreceiver/viewreceiver").uri.contains("DMP_TYPE=APP&info=HV42,1&appid=0"));
        request("cft.holmesmind.com/dmp/sdk?track_type=imp&DMP_TYPE=APP&p=HV42,1");
        request("cavtwnyvhzqvij452mjzixntm.t.ssp.hinet.net/pixel?bd=0&t=cfapp");
        request("cdn.adserver.example/thirdparty/banner.json");
        request("track.thirdparty.example/imp/2"); // sent once the list is read, with its clicks kept
        // This advances the main looper clock by one second. The request after it is expected once
        // the ad has stayed on screen that long.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // still shown a second later
        request("ad.holmesmind.com/adserver/av?p=HV42:1&type=1");

        // Running the pending tasks lays the page out, which the scroll below needs.
        ShadowLooper.idleMainLooper(); // the page is laid out
        page.scrollTo(0, 300);
        // Scrolling the page by 300 moves the ad's WebView scroll position to 300 as well.
        assertEquals(300, web.getScrollY());

        tapLink(web, "https://www.adcompany.example/hover-link");
        assertEquals("https://www.adcompany.example/hover-link", shadowOf(activity).getNextStartedActivity().getDataString());
        request("track.thirdparty.example/click/1");
        request("dmp.eland-tech.com/dmpreceiver/clickreceiver");
        request("cft.holmesmind.com/dmp/sdk?track_type=click");
        // This checks that no recorded request URI carries the text "IOException".
        assertTrue(server.requests().stream().noneMatch(q -> q.uri.contains("IOException")));
        // The close button is the hover's second child, at index 1.
        ImageView close = (ImageView) hover.getChildAt(1);
        close.performClick();
        assertEquals(List.of("success", "click", "close"), events);
        assertEquals(0, hover.getChildCount());
    }

    @Test
    public void aTapOnAFloatHoverAdFiresTheClickTrackersOfTheShownAdAlone() throws Exception {
        ScrollView page = new ScrollView(activity);
        AdFloatHover hover = hover(page);
        hover.getAd(851);
        waitUntil(() -> !events.isEmpty());
        hover.setScrollview(page);
        hover.show();
        request("track.thirdparty.example/imp/2");
        server.clear();
        hover.show(); // the same ad again
        request("track.thirdparty.example/imp/2");
        WebView web = hover.findViewById(1);
        tapLink(web, "https://www.adcompany.example/hover-link");
        // Two shows send the impression twice, but the tap sends the click tracker only once.
        sentOnce("track.thirdparty.example/click/1");
    }

    @Test
    public void aFloatHoverWithNoAdFailsAndReleaseAdEmptiesIt() throws Exception {
        AdFloatHover hover = hover(new ScrollView(activity));
        // Zone 999 must fail first. The same view then loads 851, shows it, and releaseAd empties
        // it.
        hover.getAd(999);
        waitUntil(() -> !events.isEmpty());
        assertEquals(List.of("fail"), events);
        events.clear();
        hover.getAd(851);
        waitUntil(() -> !events.isEmpty());
        hover.show();
        hover.releaseAd();
        assertEquals(0, hover.getChildCount());
    }
}
