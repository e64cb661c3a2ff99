/*
 * Robolectric tests drive an AdInterstitialView attached to a fresh activity, loading ads through
 * TestServer and then inspecting the newest Dialog once show() is called. Each listener callback
 * is recorded as a tag in events, and load() blocks until the first tag arrives, so assertions
 * made just after it see the load outcome. The tests cover image, GIF, video and HTML creatives,
 * impression and click tracking, closing by button, back key or pauseAd, and failed loads.
 * init(activity) has to come before show(), as the last test checks by expecting NoInitException
 * without it.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdInterstitialListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdInterstitialViewTest extends TestServer {

    private Activity activity;
    private AdInterstitialView full;
    /**
     * Callbacks are kept in arrival order and assertions compare whole lists, so an extra or
     * out-of-order callback fails a test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        full = new AdInterstitialView(activity);
        activity.setContentView(full);
        full.setOnAdInterstitialListener(new AdInterstitialListener() {
            @Override public void onSuccessToFullAd() { events.add("success"); }
            @Override public void onFailToFullAd() { events.add("fail"); }
            @Override public void onClickToFullAd() { events.add("click"); }
            @Override public void onCloseFullAd() { events.add("close"); }
        });
    }

    /**
     * The wait only ends once events is non-empty, so a caller loading a second time must clear
     * events first, or the old "success" ends the wait at once.
     */
    private void load(int zone) throws InterruptedException {
        full.getFullScreenAd(zone);
        waitUntil(() -> !events.isEmpty());
    }

    @Test
    public void anImageAdOpensInADialogThatClosesAndTracks() throws Exception {
        full.init(activity);
        load(401);
        assertEquals(List.of("success"), events);
        full.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView banner = dialog.findViewById(1);
        // The expected width is 320 * 4 / 5 = 256 pixels.
        assertEquals(320 * 4 / 5, banner.getLayoutParams().width);
        // Each of these tracking requests is expected once the dialog has been shown, before any
        // tap.
        request("t.adnetwork.example/imp?z=401&d=2");
        request("dmp.dmppartner.example/dmpreceiver/viewreceiver");
        request("cft.adnetwork.example/dmp/sdk?track_type=imp");

        // The close control is reached as the last child of the banner's parent, so this depends
        // on the dialog adding its close button after the creative.
        ViewGroup screen = (ViewGroup) banner.getParent();
        last(screen).performClick(); // the close button
        assertFalse(dialog.isShowing());
        assertEquals(List.of("success", "close"), events);
    }

    @Test
    public void aTapOpensTheLinkAndTracksTheClick() throws Exception {
        full.init(activity);
        load(401);
        full.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(1).performClick();
        // A tap starts an activity with the ad's link as its data, reports "click" and dismisses
        // the dialog without also reporting "close".
        assertEquals("https://www.adcompany.example/inter", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(List.of("success", "click"), events);
        assertFalse(dialog.isShowing());
        request("dmp.dmppartner.example/dmpreceiver/clickreceiver");
        request("cft.adnetwork.example/dmp/sdk?track_type=click");
    }

    @Test
    public void gifAndVideoAdsShowTheirCreatives() throws Exception {
        full.init(activity);
        load(403);
        full.show();
        Dialog gifDialog = ShadowDialog.getLatestDialog();
        // The GIF drawable can be set after show() returns, so the test polls for it rather than
        // asserting straight away.
        GifImageView gif = gifDialog.findViewById(1);
        waitUntil(() -> gif.getDrawable() != null);

        // Cleared so the next load waits for the video zone's own callback instead of returning on
        // the GIF's "success".
        events.clear();
        load(402);
        assertEquals(List.of("success"), events);
        full.show();
        Dialog videoDialog = ShadowDialog.getLatestDialog();
        assertTrue(videoDialog.isShowing());
        // The video is found by type among the siblings of view 1 rather than by an id.
        ViewGroup screen = (ViewGroup) videoDialog.findViewById(1).getParent();
        VideoView video = child(screen, VideoView.class);
        assertEquals("https://cdn.adserver.example/creative/video.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        // View 2 is the side image; tapping it opens the "left" link rather than the main one.
        ImageView left = screen.findViewById(2);
        left.performClick();
        assertEquals("https://www.adcompany.example/left", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anHtmlAdLocksPortraitAndPauseAdClosesIt() throws Exception {
        full.init(activity);
        load(404);
        full.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = dialog.findViewById(1);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Full-screen HTML ad"));
        // While the HTML ad shows, the activity is held in portrait; the back-key test below
        // checks it returns to UNSPECIFIED on close.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        full.pauseAd();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theBackKeyClosesAnHtmlAdAsItsCloseButtonDoes() throws Exception {
        full.init(activity);
        load(404);
        full.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        // Runs the main looper's posted work so the dismissal and the orientation reset are done
        // before the assertions.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(List.of("success", "close"), events);
    }

    @Test
    public void aTapFiresTheClickTrackersOfTheShownAdAlone() throws Exception {
        full.init(activity);
        load(401);
        full.show();
        request("track.thirdparty.example/imp/2");
        // Closes the first display through its last-child close control.
        last((ViewGroup) ShadowDialog.getLatestDialog().findViewById(1).getParent()).performClick();
        // Drops every request recorded so far, so the count below covers only the second display
        // and its tap.
        server.clear();
        // Shows again without reloading, so the same loaded ad is displayed a second time.
        full.show(); // the same ad again
        request("track.thirdparty.example/imp/2");
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        // The click tracker from the ad's third-party list must appear a single time after the
        // re-show and tap.
        sentOnce("track.thirdparty.example/click/1");
    }

    @Test
    public void aVideoAdMissingASideImageFails() throws Exception {
        full.init(activity);
        // A video ad without its side image is treated as a failed load, so "fail" arrives instead
        // of "success".
        load(405);
        assertEquals(List.of("fail"), events);
    }

    @Test
    public void showingBeforeInitThrowsAndAZoneWithNoAdFails() throws Exception {
        // Loading without init still reports a callback, which ends the wait; only show() is
        // refused.
        load(404);
        assertThrows(NoInitException.class, () -> full.show());
        events.clear();
        // Zone 999 serves no ad, so loading reports "fail".
        load(999);
        assertEquals(List.of("fail"), events);
    }
}
