/*
 * Tests for the two floating ad views, AdMaglev and AdFloatVideo, sharing one activity and one
 * events list. The maglev and floatVideo helpers each build the view, call init, attach a listener
 * that records tags, request the zone and block until the first callback. Tests then show the ad
 * and check its creatives, the impression and DMP tracking requests and the BlueKai "velvozo"
 * value, followed by the tap, close, release and failure paths. The helpers only wait for events
 * to become non-empty, so tests clear events before each further helper call.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bluekai.sdk.BlueKai;
import com.velvozo.ad.Listener.AdFloatVideoListener;
import com.velvozo.ad.Listener.AdMaglevListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdMaglevFloatVideoTest extends TestServer {

    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Reads back the value kept under the "velvozo" key, which the tests expect to match the
     * category of the ad just shown, for example "news" for zone 701.
     */
    private String blueKaiValue() {
        return BlueKai.getInstance(activity, activity, false, true, "", "", null, null, true).get("velvozo");
    }

    /**
     * Builds and loads a maglev ad; init comes before the request, and the listener is attached
     * before getAdMaglev so the first callback is not missed.
     */
    private AdMaglev maglev(int zone) throws InterruptedException {
        AdMaglev maglev = new AdMaglev(activity);
        maglev.init(activity);
        maglev.setOnAdMaglevListener(new AdMaglevListener() {
            @Override public void onSuccessToAdMaglev() { events.add("success"); }
            @Override public void onFailToAdMaglev() { events.add("fail"); }
            @Override public void onClickToAdMaglev() { events.add("click"); }
            @Override public void onCloseToAdMaglev() { events.add("close"); }
        });
        maglev.getAdMaglev(zone);
        waitUntil(() -> !events.isEmpty());
        return maglev;
    }

    @Test
    public void aMaglevAdFloatsWithItsHandleAndOpensOnATap() throws Exception {
        AdMaglev maglev = maglev(701);
        assertEquals(List.of("success"), events);
        // The app placing the view in its own layout must not stop show() from putting it in its
        // popup window.
        activity.setContentView(maglev); // an app may place it in its layout
        maglev.show();
        // The popup is attached through posted work, so the looper is run before checking
        // isAttachedToWindow.
        ShadowLooper.idleMainLooper();
        assertTrue(maglev.isAttachedToWindow()); // in its popup window
        ImageView ad = maglev.findViewById(2);
        // The bitmap widths, 160 for the ad at id 2 and 64 for the handle at id 1, tell apart
        // which creative each ImageView holds.
        assertEquals(160, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
        ImageView handle = maglev.findViewById(1);
        assertEquals(64, ((BitmapDrawable) handle.getDrawable()).getBitmap().getWidth());
        request("t.adhost.example/imp?z=701&d=2");
        request("dmp.dmphost.example/dmpreceiver/viewreceiver");
        request("cft.adhost.example/dmp/sdk?track_type=imp");
        assertEquals("news", blueKaiValue());

        // A tap on the maglev view itself, not on a child, opens the link and reports "click".
        maglev.performClick();
        assertEquals("https://www.adcompany.example/maglev", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(List.of("success", "click"), events);
        request("dmp.dmphost.example/dmpreceiver/clickreceiver");
        request("cft.adhost.example/dmp/sdk?track_type=click");
    }

    @Test
    public void closingOrReleasingTheMaglevAdRemovesItAndAZoneWithNoAdFails() throws Exception {
        AdMaglev maglev = maglev(701);
        maglev.show();
        ViewGroup content = (ViewGroup) maglev.findViewById(2).getParent();
        last(content).performClick(); // the close control
        assertEquals(List.of("success", "close"), events);
        // Closing removes every child at once, while the detach from the window only shows after
        // the looper runs.
        assertEquals(0, maglev.getChildCount());
        ShadowLooper.idleMainLooper();
        assertFalse(maglev.isAttachedToWindow());

        events.clear();
        // releaseAd on an ad that was never shown is only exercised here; the test needs it to
        // complete without an exception.
        maglev(701).releaseAd(); // before it is shown
        // Cleared because the helper call above recorded its own "success".
        events.clear();
        AdMaglev released = maglev(701);
        released.show();
        ShadowLooper.idleMainLooper();
        // Releasing a shown ad empties it and detaches it, as closing does, but through releaseAd.
        released.releaseAd();
        ShadowLooper.idleMainLooper();
        assertEquals(0, released.getChildCount());
        assertFalse(released.isAttachedToWindow());

        events.clear();
        // Zone 999 serves no ad, so the helper's wait ends on "fail".
        maglev(999);
        assertEquals(List.of("fail"), events);
    }

    /**
     * Same pattern as maglev(): init, listener and then the zone request, waiting for the first
     * callback.
     */
    private AdFloatVideo floatVideo(int zone) throws InterruptedException {
        AdFloatVideo floatVideo = new AdFloatVideo(activity);
        floatVideo.init(activity);
        floatVideo.setOnAdFloatViewListener(new AdFloatVideoListener() {
            @Override public void onSuccessToAdFloatVideo() { events.add("success"); }
            @Override public void onFailToAdFloatVideo() { events.add("fail"); }
            @Override public void onClickToAdFloatVideo() { events.add("click"); }
            @Override public void onCloseToAdFloatVideo() { events.add("close"); }
            @Override public void onFloatVideoEnd() { events.add("end"); }
        });
        floatVideo.getAdFloatVideo(zone);
        waitUntil(() -> !events.isEmpty());
        return floatVideo;
    }

    @Test
    public void aFloatVideoPlaysThenShowsItsBackgroundAndCloses() throws Exception {
        AdFloatVideo floatVideo = floatVideo(601);
        assertEquals(List.of("success"), events);
        floatVideo.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        VideoView video = dialog.findViewById(2);
        assertEquals("https://cdn.adserver.example/creative/video.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        request("t.adnetwork.example/imp?z=601&d=2");
        assertEquals("travel", blueKaiValue());

        // Moving the main looper clock 4100 ms ahead is enough for the video's end to be reported
        // as "end" and for the background image at id 5 to be shown.
        ShadowLooper.idleMainLooper(4100, TimeUnit.MILLISECONDS);
        assertEquals(List.of("success", "end"), events);
        ImageView background = dialog.findViewById(5);
        // The background bitmap is 320 pixels wide, which identifies it as the float video's
        // background creative.
        assertEquals(320, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        ViewGroup screen = (ViewGroup) background.getParent();
        last(screen).performClick(); // the close button, added last
        assertFalse(dialog.isShowing());
        assertEquals(List.of("success", "end", "close"), events);
    }

    @Test
    public void aTapOnTheFloatVideoOpensItsLinkAndNoAdFails() throws Exception {
        AdFloatVideo floatVideo = floatVideo(601);
        floatVideo.show();
        ShadowLooper.idleMainLooper(4100, TimeUnit.MILLISECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping the background after playback opens the "bottom" link, reports "click" and
        // dismisses the dialog.
        dialog.findViewById(5).performClick();
        assertEquals("https://www.adcompany.example/bottom", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(List.of("success", "end", "click"), events);
        assertFalse(dialog.isShowing());
        request("cft.adnetwork.example/dmp/sdk?track_type=click");

        events.clear();
        floatVideo(999);
        assertEquals(List.of("fail"), events);
        events.clear();
        // Zone 602 carries a float ad of a different media type, which AdFloatVideo rejects with
        // "fail".
        floatVideo(602); // a float ad of another media type
        assertEquals(List.of("fail"), events);
    }
}
