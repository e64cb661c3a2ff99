/*
 * Tests PreRollAdView under Robolectric against the local server. The helper preRoll attaches a
 * new view to the activity, records content start and failure as events, sets the sound choice and
 * the activity, and then sets the zone, which sends the VAST request. Tests follow the server
 * requests, the mute state of the music stream, the mute button (the view's first ImageButton),
 * and the content observers on the system settings URI. fullScreen is tested separately on
 * AppCompatActivity, with and without an action bar.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.velvozo.ad.Listener.PreRollViewLinstener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreRollAdViewTest extends TestServer {

    private Activity activity;
    private AudioManager audio;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * With volume true, the ad plays muted and shows a mute button. With false, it plays with
     * sound and shows no button.
     */
    private PreRollAdView preRoll(String zone, boolean volume) {
        PreRollAdView preRoll = new PreRollAdView(activity);
        activity.setContentView(preRoll);
        preRoll.setOnPreRollViewLoaded(new PreRollViewLinstener() {
            @Override public void onStartPlayVideo() { events.add("content"); }
            @Override public void onFailedToPreRollAd() { events.add("failed"); }
        });
        preRoll.setIsVolume(volume);
        preRoll.setAdPlay(activity);
        preRoll.setAdTagUrl(zone);
        return preRoll;
    }

    @Test
    public void thePreRollPlaysMutedIsTrackedAndHandsOverToTheContent() throws Exception {
        PreRollAdView preRoll = preRoll("1001", true);
        // The VAST request carries only the zone.
        assertEquals("/adserver/vast.xml?z=1001", request("vast.adserver.example").uri);
        // The mute button appears only once the ad is playing.
        waitUntil(() -> child(preRoll, ImageButton.class) != null);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // The view receiver gets the PR01 code with the zone, and adid 0.
        assertTrue(request("dmp.receiver.example/dmpreceiver/viewreceiver").uri.contains("DMP_TYPE=APP&info=PR01,1001&appid=0"));

        // A tap on the view itself is reported as a click with the same code and zone.
        preRoll.performClick();
        assertTrue(request("dmp.receiver.example/dmpreceiver/clickreceiver").uri.contains("DMP_TYPE=APP&info=PR01,1001"));

        // Five seconds of looper time let the ad end. After that the content starts, the button
        // hides and the stream is unmuted.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(List.of("content"), events);
        assertEquals(View.GONE, child(preRoll, ImageButton.class).getVisibility());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC)); // the content has its sound
    }

    @Test
    public void aShortImpressionGivesNoPlacementAndTheVolumeObserverLeavesWithTheView() throws Exception {
        PreRollAdView preRoll = preRoll("1002", false);
        // Zone 1002 sends FailAd to the view receiver in place of a code and zone.
        assertTrue(request("dmp.receiver.example/dmpreceiver/viewreceiver").uri.contains("DMP_TYPE=APP&info=FailAd&"));
        // Exactly one observer watches the settings URI while the view is attached. Replacing the
        // content view detaches the view, which must remove that observer.
        assertEquals(1, shadowOf(activity.getApplicationContext().getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
        activity.setContentView(new View(activity));
        assertTrue(shadowOf(activity.getApplicationContext().getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void theMuteButtonTurnsTheSoundOnAndOffAndShowsWhich() throws Exception {
        PreRollAdView preRoll = preRoll("1001", true);
        waitUntil(() -> child(preRoll, ImageButton.class) != null);
        ImageButton button = child(preRoll, ImageButton.class);
        // One colour marks the muted art and the other the sound-on art; each click flips both the
        // stream and the colour.
        assertEquals(0xFFB71C1C, color(button));
        button.performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(0xFF1B5E20, color(button));
        button.performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(0xFFB71C1C, color(button));
    }

    @Test
    public void withTheVolumeOnThereIsNoMuteAndAZoneWithNoAdFails() throws Exception {
        PreRollAdView preRoll = preRoll("1001", false);
        request("dmp.receiver.example/dmpreceiver/viewreceiver");
        // Idling lets any pending work run before the check that nothing muted the stream.
        ShadowLooper.idleMainLooper();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(null, child(preRoll, ImageButton.class));

        preRoll("999", true);
        // The failure arrives asynchronously, so it is polled for.
        waitUntil(() -> events.contains("failed"));
    }

    @Test
    public void fullScreenHidesTheBarsInLandscapeAndShowsThemInPortrait() {
        AppCompatActivity app = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PreRollAdView preRoll = new PreRollAdView(RuntimeEnvironment.getApplication());
        View decor = app.getWindow().getDecorView();
        // The qualifier changes the running orientation, and fullScreen reads it on every call.
        RuntimeEnvironment.setQualifiers("+land");
        preRoll.fullScreen(app);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility());
        // Landscape hides the support action bar; portrait shows it again.
        assertFalse(app.getSupportActionBar().isShowing());
        RuntimeEnvironment.setQualifiers("+port");
        preRoll.fullScreen(app);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        assertTrue(app.getSupportActionBar().isShowing());

        // The activity returns a null action bar, and the flags must still be set.
        AppCompatActivity noBar = Robolectric.buildActivity(NoActionBarActivity.class).setup().get();
        RuntimeEnvironment.setQualifiers("+land");
        preRoll.fullScreen(noBar);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, noBar.getWindow().getDecorView().getSystemUiVisibility());
    }

    /** An activity whose theme has no action bar. */
    public static class NoActionBarActivity extends AppCompatActivity {
        @Override public ActionBar getSupportActionBar() { return null; }
    }
}
