/*
 * Tests for AdView banners at size MA320X50 and for AdVideoView on its own. setUp attaches an
 * AdView to an activity and records load success, failure and click tags, and load(zone) calls
 * getAd and waits for the first callback. The tests show each creative family (image, GIF, HTML
 * and video) and check impression, DMP, third-party and BlueKai tracking, click handling, and the
 * refresh cycle with its stop on releaseAd. The last test calls AdVideoView's prepared and
 * completion listeners directly to check progress tracking and the mute and replay buttons.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bluekai.sdk.BlueKai;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdViewListener;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest extends TestServer {

    private Activity activity;
    private AdView adView;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adView = new AdView(activity);
        activity.setContentView(adView);
        adView.setOnAdViewLoaded(new AdViewListener() {
            @Override public void OnAdViewLoadSuccess() { events.add("success"); }
            @Override public void OnAdViewLoadFail() { events.add("fail"); }
            @Override public void OnAdViewClickToAd() { events.add("click"); }
        });
    }

    /**
     * The wait ends on any callback, so callers clear events before loading again.
     */
    private void load(int zone) throws InterruptedException {
        adView.getAd(zone, AdSize.MA320X50);
        waitUntil(() -> !events.isEmpty());
    }

    @Test
    public void anImageBannerShowsTracksAndOpensItsLinkOnATap() throws Exception {
        load(101);
        assertEquals(List.of("success"), events);
        // The ad request starts with z=101 followed by adid=0, ahead of any other parameters.
        assertTrue(request("ad.adnetwork.example/adserver/app.json").uri.startsWith("/adserver/app.json?z=101&adid=0&"));
        adView.show();
        ImageView banner = (ImageView) adView.findViewById(1);
        assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        // Sampling the shown colour confirms the decoded creative is the one drawn, not only that
        // some bitmap was set.
        assertEquals(Color.rgb(0x00, 0x60, 0x64), color(banner));
        assertEquals(2, adView.getChildCount()); // the creative and the network's logo
        request("t.adnetwork.example/imp?z=101&d=2");
        // info and p carry the item's P value with its colon turned into a comma: "AB12:34"
        // becomes "AB12,34".
        request("dmp.dmppartner.example/dmpreceiver/viewreceiver?DMP_SR=adcompany&DMP_TYPE=APP&info=AB12,34&appid=0");
        request("cft.adnetwork.example/dmp/sdk?track_type=imp&DMP_TYPE=APP&p=AB12,34&adid=0");
        request("track.thirdparty.example/imp/1");
        request("track.thirdparty.example/imp/2");
        // "sports" is the bluekaiValue of zone 101's item, stored once the banner is shown.
        assertEquals("sports", BlueKai.getInstance(activity, activity, false, true, "", "", null, null, true).get("velvozo"));

        banner.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.adcompany.example/landing", opened.getDataString());
        assertEquals(List.of("success", "click"), events);
        request("dmp.dmppartner.example/dmpreceiver/clickreceiver");
        request("cft.adnetwork.example/dmp/sdk?track_type=click");
        request("track.thirdparty.example/click/1");
    }

    @Test
    public void aTapFiresTheClickTrackersOfTheShownAdAlone() throws Exception {
        load(101);
        adView.show();
        request("track.thirdparty.example/imp/2");
        events.clear();
        // Clearing requests and reloading the same zone stands in for a refresh, so the tap
        // afterwards must fire the click tracker for the current ad a single time.
        server.clear();
        load(101); // the next ad, as a refresh brings it
        adView.show();
        request("track.thirdparty.example/imp/2");
        adView.findViewById(1).performClick();
        sentOnce("track.thirdparty.example/click/1");
    }

    @Test
    public void aBannerMadeWithTheApplicationContextShows() throws Exception {
        // Presetting "none" means the later "sports" proves that a view built with the Application
        // context still wrote the value.
        BlueKai.getInstance(activity, activity, false, true, "", "", null, null, true).put("velvozo", "none");
        AdView appView = new AdView(RuntimeEnvironment.getApplication());
        appView.setOnAdViewLoaded(new AdViewListener() {
            @Override public void OnAdViewLoadSuccess() { events.add("success"); }
            @Override public void OnAdViewLoadFail() { events.add("fail"); }
            @Override public void OnAdViewClickToAd() { events.add("click"); }
        });
        appView.getAd(101, AdSize.MA320X50);
        waitUntil(() -> !events.isEmpty());
        appView.show();
        request("t.adnetwork.example/imp?z=101&d=2");
        request("track.thirdparty.example/imp/2");
        assertEquals("sports", BlueKai.getInstance(activity, activity, false, true, "", "", null, null, true).get("velvozo"));
    }

    @Test
    public void aGifBannerAnimatesItsFrames() throws Exception {
        load(102);
        assertEquals(List.of("success"), events);
        adView.show();
        GifImageView gif = (GifImageView) adView.findViewById(1);
        List<Integer> frames = new ArrayList<>();
        // The frame hook records pixel (1,1) of each frame and returns the bitmap unchanged, so
        // the drawing is not altered.
        gif.setOnFrameAvailable(bitmap -> {
            frames.add(bitmap.getPixel(1, 1));
            return bitmap;
        });
        waitUntil(() -> !frames.isEmpty());
        // Advancing 100 ms brings in the second frame, giving red then blue, with blue left on
        // screen.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(List.of(Color.RED, Color.BLUE), frames.subList(0, 2));
        assertEquals(Color.BLUE, color(gif));
        List<String> stopped = new ArrayList<>();
        gif.setOnAnimationStop(() -> stopped.add("stop"));
        // releaseAd stops the animation, firing the stop hook once.
        adView.releaseAd();
        assertEquals(List.of("stop"), stopped);
    }

    @Test
    public void anHtmlBannerLoadsItsMarkupInAWebView() throws Exception {
        load(103);
        assertEquals(List.of("success"), events);
        adView.show();
        WebView web = (WebView) adView.findViewById(1);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("HTML ad"));
    }

    @Test
    public void aVideoBannerPlaysWithItsMuteButton() throws Exception {
        load(104);
        assertEquals(List.of("success"), events);
        adView.show();
        // The video and its mute button are found by type among the banner's children.
        VideoView video = child(adView, VideoView.class);
        assertEquals("https://cdn.adserver.example/creative/video.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        assertNotNull(child(adView, ImageButton.class));
        request("t.adnetwork.example/imp?z=104&d=2");
    }

    @Test
    public void anUnknownZoneFails() throws Exception {
        load(999);
        assertEquals(List.of("fail"), events);
    }

    @Test
    public void theRefreshAsksAgainUntilTheAdIsReleased() throws Exception {
        // The third argument turns on refresh: after 120000 ms of looper time another zone 101
        // request goes out and a second callback arrives.
        adView.getAd(101, AdSize.MA320X50, true);
        waitUntil(() -> !events.isEmpty());
        request("z=101&adid");
        server.clear();
        ShadowLooper.idleMainLooper(120000, TimeUnit.MILLISECONDS);
        request("z=101&adid");
        waitUntil(() -> events.size() == 2);
        adView.releaseAd();
        server.clear();
        ShadowLooper.idleMainLooper(240000, TimeUnit.MILLISECONDS);
        // The real sleep gives any request already started off the main looper time to show up
        // before the check that none was made.
        Thread.sleep(500);
        assertFalse(server.requests().stream().anyMatch(r -> r.uri.contains("app.json")));
        assertEquals(0, adView.getChildCount());
    }

    @Test
    public void adVideoViewTracksPlaybackAndItsButtonsMuteAndReplay() throws Exception {
        // Parsing fixture 104 directly gives AdVideoView an ad without going through the network.
        WebServiceDO.ResultDO ad = AdManage.parserAd(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("src/test/resources/adserver/zones/104.json")), "UTF-8"));
        VideoView video = new VideoView(activity);
        ShadowVideoView shadowVideo = shadowOf(video);
        // A 4000 ms duration is reported as duration=4, in whole seconds.
        shadowVideo.setDuration(4000);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AdVideoView adVideoView = new AdVideoView(activity);
        // The buttons are created before setPlayVideoURL, which mutes the music stream and colours
        // the mute button accordingly.
        ImageButton mute = adVideoView.setMutButton();
        ImageButton replay = adVideoView.setReplayButton();
        adVideoView.setPlayVideoURL(video, ad);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(Color.rgb(0xB7, 0x1C, 0x1C), color(mute));

        activity.setContentView(video);
        // Calling the prepared listener by hand starts tracking, and the first report is track=1
        // at position 0.
        shadowVideo.getOnPreparedListener().onPrepared(null);
        request("ad.tracker.example/adserver/v?id=req9-VD11&duration=4&track=1");
        // The track number is the whole seconds played plus one: 1000 ms gives track=2, 3000 ms
        // gives 4, and completion at 4000 ms gives 5.
        video.seekTo(1000);
        request("track=2");
        // Once the video is detached from the window, progress reports stop, so reaching 3000 ms
        // sends no track=4 within a second.
        activity.setContentView(new View(activity)); // the tracking stops as the video leaves ...
        video.seekTo(3000);
        Thread.sleep(1000);
        assertFalse(server.requests().stream().anyMatch(q -> q.uri.contains("track=4")));
        activity.setContentView(video); // ... and goes on as it is prepared again
        // Preparing again after reattaching resumes tracking and reports track=4 for the 3000 ms
        // position.
        shadowVideo.getOnPreparedListener().onPrepared(null);
        request("track=4");
        video.seekTo(4000);
        // The completion listener receives a prepared MediaPlayer whose media lasts 4000 ms, the
        // whole-second case that ends with track=5.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("video");
        player.prepare();
        shadowVideo.getOnCompletionListener().onCompletion(player);
        request("track=5"); // the end of a whole-second video

        // Each click toggles the music stream's mute and the button colour, so two clicks return
        // to muted.
        mute.performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(Color.rgb(0x1B, 0x5E, 0x20), color(mute));
        mute.performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // Replay seeks back to 0 and starts playback again.
        replay.performClick();
        assertEquals(0, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }
}
