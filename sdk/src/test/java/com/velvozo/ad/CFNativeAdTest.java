/*
 * Tests CFNativeAd under Robolectric against the local server that TestServer starts and records.
 * The helper load builds an ad on the activity, sets a listener that appends each callback's name
 * to the shared events list, sets the zone, and idles the main looper until a callback arrives.
 * Tests then check the events, the ad's fields, and the tracking requests the server saw, using
 * request and count. Zone 201 gives a native ad, 999 and 101 fail, and 202 carries third-party
 * impressions. Image display and view registration are checked with real views on the activity.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvozo.ad.Listener.AdNativeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CFNativeAdTest extends TestServer {

    private Activity activity;
    /**
     * Callback names in the order they fired. JUnit makes a new test instance for each test, so
     * the list starts empty each time; a test that loads twice clears it in between.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The ad passed to onNativeAdResult. It is compared with the ad that load returns, to show
     * that the callback hands over the same object.
     */
    private CFNativeAd loaded;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns as soon as the first callback arrives, so later callbacks may still be pending.
     * waitUntil throws after 10 s if no callback comes.
     */
    private CFNativeAd load(String zone) throws InterruptedException {
        CFNativeAd ad = new CFNativeAd(activity);
        ad.setOnNativeListener(new AdNativeListener() {
            @Override public void getFBNativeID(String id) { events.add("fb"); }
            @Override public void onNativeAdResult(CFNativeAd nativeAd) { loaded = nativeAd; events.add("result"); }
            @Override public void onNativeAdOnFailed() { events.add("failed"); }
            @Override public void onNativeAdClick() { events.add("click"); }
        });
        // The listener is set before the zone, so no callback caused by the request is missed.
        ad.setAdID(zone);
        waitUntil(() -> !events.isEmpty());
        return ad;
    }

    @Test
    public void aNativeAdGivesItsFieldsAndTracksItsImpression() throws Exception {
        CFNativeAd ad = load("201");
        // Exactly one callback, result, with neither failed nor fb.
        assertEquals(List.of("result"), events);
        assertEquals(ad, loaded);
        assertEquals("Native title", ad.getAdTitle());
        assertEquals("Native body text", ad.getAdContent());
        assertEquals("Example advertiser", ad.getAdvertiser());
        assertEquals("Open", ad.getAdButtonText());
        assertEquals("https://cdn.adserver.example/creative/cover.png", ad.getAdCoverImage());
        // request waits up to 10 s for each of these in turn. On a timeout it fails and lists
        // every request seen.
        request("ad.adserver.example/adserver/app.json?z=201&adid=0&");
        // The view receiver gets NA01,9, the banner code and type that WebServiceConnectTest shows
        // the parser reading for zone 201.
        assertTrue(request("dmp.dmpreceiver.example/dmpreceiver/viewreceiver").uri.contains("DMP_TYPE=APP&info=NA01,9&appid=0"));
        request("t.adserver.example/imp/native");
        request("cft.adserver.example/dmp/sdk?track_type=imp&DMP_TYPE=APP&p=NA01,9");
    }

    @Test
    public void aZoneWithNoAdOrAnotherTypeFails() throws Exception {
        // Zone 999 has no ad and zone 101 holds an ad of another type. Each must report failed and
        // nothing else.
        load("999");
        assertEquals(List.of("failed"), events);
        events.clear();
        load("101");
        assertEquals(List.of("failed"), events);
    }

    @Test
    public void aThirdPartyImpressionOnAnotherMeasurementHostIsLeftOut() throws Exception {
        load("202");
        assertEquals(List.of("result"), events);
        // The listed third-party impression must arrive. Right after it, nothing must have reached
        // the measurement host that count searches for.
        request("track.thirdparty.example/imp/3");
        assertEquals(0, count("imrworldwide"));
    }

    @Test
    public void coversOfEachKindAreShown() throws Exception {
        CFNativeAd ad = new CFNativeAd(activity);
        ImageView png = new ImageView(activity);
        ImageView jpg = new ImageView(activity);
        ImageView gif = new ImageView(activity);
        LinearLayout screen = new LinearLayout(activity);
        // Only the gif view is on screen, at 64x32, so it can be drawn below. The png and jpg
        // views stay detached.
        screen.addView(gif, new LinearLayout.LayoutParams(64, 32));
        activity.setContentView(screen);
        ad.downloadAndDisplayImage("https://cdn.adserver.example/creative/cover.png", png);
        ad.downloadAndDisplayImage("https://cdn.adserver.example/creative/cover.jpg", jpg);
        ad.downloadAndDisplayImage("https://cdn.adserver.example/creative/banner.gif", gif);
        waitUntil(() -> png.getDrawable() != null && jpg.getDrawable() != null);
        Bitmap cover = ((BitmapDrawable) png.getDrawable()).getBitmap();
        // The test cover is 160 px wide. Pixel (80, 1) is the top middle, the same point
        // TestServer.color reads.
        assertEquals(160, cover.getWidth());
        assertEquals(Color.rgb(0x3E, 0x27, 0x23), cover.getPixel(80, 1));
        assertEquals(160, ((BitmapDrawable) jpg.getDrawable()).getBitmap().getWidth());
        // Ion fetches when the drawable is first drawn, as the screen does
        Canvas screenCanvas = new Canvas(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        // Each poll draws the gif view onto a 64x32 canvas until its drawable reports width 32;
        // its height of 16 is then checked.
        waitUntil(() -> { gif.draw(screenCanvas); return gif.getDrawable().getIntrinsicWidth() == 32; });
        Drawable shown = gif.getDrawable();
        assertEquals(16, shown.getIntrinsicHeight());
    }

    @Test
    public void aRegisteredViewIsTrackedAndOpensTheLinkOnATap() throws Exception {
        CFNativeAd ad = load("201");
        LinearLayout container = new LinearLayout(activity);
        Button button = new Button(activity);
        container.addView(button, new LinearLayout.LayoutParams(200, 200));
        activity.setContentView(container);
        // Drops the load requests, so the av request below can only come from registering the
        // view.
        server.clear();
        ad.registerViewForInteraction(container, List.of(button));
        container.requestLayout();
        // Advances the main looper clock by 1.1 s, so that delayed view tracking can fire.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // The view here is tracked with NA01:9, using a colon where the other trackers use a
        // comma.
        request("ad.adserver.example/adserver/av?p=NA01:9&type=1");

        button.performClick();
        // The tap must start an activity whose data is the ad's link.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("https://www.adcompany.example/native", opened.getDataString());
        // click comes after result, which shows that onNativeAdClick fires on the tap.
        assertEquals(List.of("result", "click"), events);
        request("dmp.dmpreceiver.example/dmpreceiver/clickreceiver");
        request("cft.adserver.example/dmp/sdk?track_type=click");
    }
}
