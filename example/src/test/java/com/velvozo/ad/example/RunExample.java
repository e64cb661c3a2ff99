/*
 * Runs ExampleActivity under Robolectric against an AdServer. The server serves the sdk's test
 * resource directory on ports 443 and 80, with the keystore named by the adserver.keystore system
 * property. The test pumps the main looper until the banner has a child and the native cover holds
 * a bitmap. It then prints what the screen shows and checks a few values. The server is stopped in
 * a finally block, so a failed assertion still frees the ports.
 */
package com.velvozo.ad.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.velvozo.ad.server.AdServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example against the ad server stand-in (serving sdk/src/test/resources/adserver) and
 * prints what its screen ends up showing.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    /**
     * This polls for at most 10000 ms. Each round runs the tasks pending on the main looper, where
     * the ad callbacks are delivered, and then sleeps 10 ms. If the condition is still false past
     * the deadline, it throws AssertionError("timed out").
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static Bitmap bitmap(ImageView view) {
        // This returns null while the view has no drawable or holds a non-bitmap one. The wait
        // condition then just keeps looping instead of failing.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void run() throws Exception {
        // The path is relative to the working directory, so the test expects to run from the
        // example module's own directory. It is made absolute and normalized before use.
        AdServer server = new AdServer(Paths.get("../sdk/src/test/resources/adserver").toAbsolutePath().normalize());
        // The keystore path comes from the adserver.keystore system property. Paths.get throws
        // NullPointerException when that property is unset.
        server.start(Paths.get(System.getProperty("adserver.keystore")), 443, 80);
        try {
            // setup() drives the activity through create, start and resume, so onCreate has issued
            // both ad requests before waiting starts.
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // Both parts are checked because a banner child says nothing about whether the native
            // ad has arrived.
            waitUntil(() -> activity.banner.getChildCount() > 0 && bitmap(activity.nativeCover) != null);
            // The banner's creative is the child with id 1. Its other child is the logo counted in
            // the printed text.
            ImageView creative = activity.banner.findViewById(1);
            Bitmap banner = bitmap(creative);
            Bitmap cover = bitmap(activity.nativeCover);

            System.out.println("ExampleActivity shows:");
            System.out.println("  banner (zone " + ExampleActivity.BANNER_ZONE + "): " + banner.getWidth() + "x" + banner.getHeight()
                    + " image, " + activity.banner.getChildCount() + " views (creative and logo)");
            System.out.println("  native ad (zone " + ExampleActivity.NATIVE_ZONE + "): title \"" + activity.nativeTitle.getText()
                    + "\", text \"" + activity.nativeBody.getText() + "\", advertiser \"" + activity.nativeAdvertiser.getText()
                    + "\", button \"" + activity.nativeButton.getText() + "\", cover " + cover.getWidth() + "x" + cover.getHeight());

            // A width of 320 matches the MA320X50 size requested in ExampleActivity.
            assertEquals(320, banner.getWidth());
            assertEquals(View.VISIBLE, activity.nativeView.getVisibility());
            assertEquals("Native title", activity.nativeTitle.getText().toString());
            assertEquals("Open", activity.nativeButton.getText().toString());
        } finally {
            server.stop();
        }
    }
}
