/*
 * Tests AdCheck's matching of download entries kept on the clipboard. Each test grants
 * READ_PHONE_STATE and sets the device id to dev42, so a matched entry's request carries that id.
 * Only an entry for this app's package that is recent and holds the app-track URL matches. A match
 * sends one request and is not matched a second time. Entries for another package, older ones and
 * ones with no URL or another URL match nothing and send nothing.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdCheckTest extends TestServer {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The checker is built on the application context, the same one the permission and device id
     * are set on.
     */
    private final AdCheck adCheck = new AdCheck(app);

    @Before
    public void phone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev42");
    }

    /**
     * This writes raw text to the primary clipboard, so entries can be built by hand. The fields
     * are separated by "!": package, time in milliseconds, ad id and URL.
     */
    private void clip(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("VelvoZo", text));
    }

    @Test
    public void aDownloadThatTheAppWroteIsMatchedAndTracked() throws Exception {
        adCheck.writeClipboard(app.getPackageName(), "ad7", WebServiceDO.SERVER_FEEBACK_APP_TRACK_URL);
        assertTrue(adCheck.matchDownloadData());
        // The app-track URL is filled in with the ad id, the device id, the platform and the
        // Android release.
        assertEquals("/delivery/?apptrack&p=ad7&deviceId=dev42&plat=Android&v=" + android.os.Build.VERSION.RELEASE + "apptrack",
                request("cf.delivery.example").uri);
        // the entry is used once
        assertFalse(adCheck.matchDownloadData());
    }

    @Test
    public void anotherPackagesEntryOrAnOldOneIsNotMatched() {
        adCheck.writeClipboard("com.other.app", "ad7", WebServiceDO.SERVER_FEEBACK_APP_TRACK_URL);
        assertFalse(adCheck.matchDownloadData());
        // This time is one second older than the AdCheck.DAYs_MILLIS age limit.
        long old = System.currentTimeMillis() - AdCheck.DAYs_MILLIS - 1000;
        clip(app.getPackageName() + "!" + old + "!ad7!" + WebServiceDO.SERVER_FEEBACK_APP_TRACK_URL);
        assertFalse(adCheck.matchDownloadData());
        long now = System.currentTimeMillis();
        clip(app.getPackageName() + "!" + now + "!ad7"); // no URL
        assertFalse(adCheck.matchDownloadData());
        clip(app.getPackageName() + "!" + now + "!ad7!https://elsewhere.example/?d={2}"); // not the app-track URL
        assertFalse(adCheck.matchDownloadData());
        // None of the rejected entries sent any request.
        assertTrue(server.requests().isEmpty());
    }
}
