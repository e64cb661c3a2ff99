package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvozo.ad.server.AdServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** Starts the ad server stand-in for a test class, with the test data of src/test/resources/adserver. */
public abstract class TestServer {
    /**
     * One server per test class, shared by its tests. Ports 443 and 80 are fixed, so only one
     * class at a time can hold them. The adserver.keystore property must be set, or Paths.get gets
     * null and throws.
     */
    protected static AdServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AdServer(Paths.get("src/test/resources/adserver").toAbsolutePath());
        server.start(Paths.get(System.getProperty("adserver.keystore")), 443, 80);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void clearRequests() {
        // Without this, request() could match a request left over from an earlier test.
        server.clear();
    }

    /** Lets the tracking calls that a test left on their way land before the next test starts. */
    @After
    public void settle() throws InterruptedException {
        // Repeats until a whole 300 ms round adds no request. Each round runs the main looper, so
        // tasks posted there can still send their calls.
        int seen;
        do {
            seen = server.requests().size();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(300);
        } while (seen != server.requests().size());
    }

    /** The last child added to a group, such as a close button. */
    public static View last(ViewGroup group) {
        // On an empty group this asks for index -1, which ViewGroup answers with null.
        return group.getChildAt(group.getChildCount() - 1);
    }

    /** The first child of a group that is of the given type, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) return (T) group.getChildAt(i);
        }
        return null;
    }

    /** The colour near the top middle of the image a view shows, which tells the placeholder art apart. */
    public static int color(ImageView view) {
        // The drawable must be a BitmapDrawable, or the cast throws. The bitmap needs a height of
        // at least 2. For a 48-pixel width the sample is (24, 1).
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, 1);
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds at most. The 10 ms sleep gives background threads time, and the idle runs
        // what they post to the main thread.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** How many requests so far have a host and URI that contain the given text. */
    public static long count(String text) {
        // Host and URI are joined before matching, so "dmp.receiver.example/dmpreceiver" matches
        // across both.
        return server.requests().stream().filter(q -> (q.host + q.uri).contains(text)).count();
    }

    /** Waits for the request whose host and URI contain the given text, then checks that no second one follows. */
    public static void sentOnce(String text) throws InterruptedException {
        request(text);
        // Leaves 500 ms for a duplicate to arrive before counting.
        Thread.sleep(500);
        assertEquals(1, count(text));
    }

    /** The request whose host and URI contain the given text, waited for up to 10 s. */
    public static AdServer.Request request(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Waits in 10 ms slices and runs the main looper between them, because some requests
            // are only sent after main-thread work. The first match is returned, even if it came
            // earlier in the same test.
            AdServer.Request r = server.await(q -> (q.host + q.uri).contains(text), 10);
            if (r != null) return r;
            if (System.currentTimeMillis() > end) throw new AssertionError("no request with " + text + " in " + server.requests());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
