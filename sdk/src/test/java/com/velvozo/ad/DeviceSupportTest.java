/*
 * Covers small SDK helpers under Robolectric: the volume observer, the ad scaler, the advertising
 * ID lookup and the AdSize enum. Each test builds its own objects and checks the results directly.
 * The ID test is the exception: it waits for a callback.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceSupportTest {

    @Test
    public void aMusicVolumeChangeReachesTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> volumes = new ArrayList<>();
        // The listener is static and is set before the observer exists; it receives the music
        // stream volume.
        VolumeContentObserver.setVastListener(volumes::add);
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                new VolumeContentObserver(context, new Handler(Looper.getMainLooper())));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // notifyChange posts onChange to the handler's looper, so idleMainLooper must run before
        // the check.
        context.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(4), volumes);
    }

    @Test
    public void adScaleManageSizesTheAdFromTheScreenWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdScaleManage scale = new AdScaleManage(activity);
        scale.setScale(320, 50, 0.5);
        // With scale 0.5 on the 320 px default screen, the width is 160. The height keeps the
        // 320:50 ratio: 160 × 50 / 320 = 25.
        assertEquals(160, scale.getAdLayoutWidth());
        assertEquals(25, scale.getAdLayoutHeight());
        RelativeLayout.LayoutParams icon = scale.setClickIcon(0.1);
        // A factor of 0.1 gives a square icon of 16 px per side.
        assertEquals(16, icon.width);
        assertEquals(16, icon.height);
    }

    @Test
    public void getAdvertisingIdGivesZeroWithoutPlayServices() throws Exception {
        // The ID may be delivered from another thread, so a one-slot blocking queue hands it over.
        // poll returns null after 10 s, which fails the assertion.
        BlockingQueue<String> ids = new ArrayBlockingQueue<>(1);
        UserInfo.getAdvertisingId(RuntimeEnvironment.getApplication(), ids::add);
        assertEquals("0", ids.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void adSizeGivesItsDimensionsAndTheMatchingAdMobSize() {
        assertEquals(320, AdSize.MA320X50.getAdWidth());
        assertEquals(50, AdSize.MA320X50.getAdHeight());
        assertEquals(250, AdSize.MA300X250.getAdHeight());
        assertSame(com.google.android.gms.ads.AdSize.BANNER, AdSize.MA320X50.getAdMobAdSizeType());
        assertSame(com.google.android.gms.ads.AdSize.LARGE_BANNER, AdSize.MA320X100.getAdMobAdSizeType());
        assertSame(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE, AdSize.MA300X250.getAdMobAdSizeType());
        assertSame(com.google.android.gms.ads.AdSize.FULL_BANNER, AdSize.MA468X60.getAdMobAdSizeType());
        assertSame(com.google.android.gms.ads.AdSize.LEADERBOARD, AdSize.MA728X90.getAdMobAdSizeType());
        // MA300X100 has no AdMob size of its own and maps to SMART_BANNER, yet it keeps 300x100.
        assertSame(com.google.android.gms.ads.AdSize.SMART_BANNER, AdSize.MA300X100.getAdMobAdSizeType());
        assertTrue(AdSize.MA300X100.getAdWidth() == 300 && AdSize.MA300X100.getAdHeight() == 100);
    }
}
