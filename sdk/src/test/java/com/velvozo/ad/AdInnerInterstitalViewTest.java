/*
 * Tests AdInnerInterstitalView placed in a vertical column under an article inside a ScrollView.
 * Listener callbacks are appended to the events list in order. An image ad (501) must show scaled,
 * send its impression hits, and open its link with click hits on a tap. Video ads (402, 405, 406)
 * check the left button's link and two failing replies. An HTML ad (502) loaded before init must
 * throw NoInitException on show, and zone 999 must fail.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bluekai.sdk.BlueKai;
import com.velvozo.ad.Listener.AdInnerInterstitalViewListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdInnerInterstitalViewTest extends TestServer {

    private Activity activity;
    private AdInnerInterstitalView inner;
    private final List<String> events = new ArrayList<>();

    /**
     * The view sits inside the scrolling page's content, under a text article, which is the
     * setting the scroll test below replaces.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollView page = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView article = new TextView(activity);
        article.setText("article");
        content.addView(article);
        inner = new AdInnerInterstitalView(activity);
        content.addView(inner);
        page.addView(content);
        activity.setContentView(page);
        inner.setOnAdInnerInterstitalViewListener(new AdInnerInterstitalViewListener() {
            @Override public void onSuccessToInnerFullAd() { events.add("success"); }
            @Override public void onFailToInnerFullAd() { events.add("fail"); }
            @Override public void onClickToInnerFullAd() { events.add("click"); }
        });
    }

    /**
     * This requests the zone, then runs the main looper until the first callback arrives.
     */
    private void load(int zone) throws InterruptedException {
        inner.getInnerFullScreenAd(zone);
        waitUntil(() -> !events.isEmpty());
    }

    @Test
    public void anImageAdShowsInsideTheScrollingViewAndOpensOnATap() throws Exception {
        // init(activity) must come before show(). The last test shows show() throwing without it.
        inner.init(activity);
        load(501);
        assertEquals(List.of("success"), events);
        inner.show();
        ImageView banner = inner.findViewById(1);
        assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        // The decoded creative is 320 px wide, but the image view is laid out 256 px wide.
        assertEquals(256, banner.getLayoutParams().width);
        request("t.adserver.example/imp?z=501&d=2");
        assertTrue(request("dmp.eland-tech.com/dmpreceiver/viewreceiver").uri.contains("DMP_TYPE=APP&info=II13,1&appid=0"));
        request("track.thirdparty.example/imp/1");

        banner.performClick();
        // A tap on the image starts an activity with the ad's link and reports click after
        // success.
        assertEquals("https://www.adcompany.example/inner", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(List.of("success", "click"), events);
        request("cft.adserver.example/dmp/sdk?track_type=click");
        request("track.thirdparty.example/click/1");
        request("dmp.eland-tech.com/dmpreceiver/clickreceiver");
        assertTrue(server.requests().stream().noneMatch(q -> q.uri.contains("IOException")));
    }

    @Test
    public void aTapFiresTheClickTrackersOfTheShownAdAlone() throws Exception {
        inner.init(activity);
        load(501);
        inner.show();
        request("track.thirdparty.example/imp/2");
        // The events are cleared so the second load waits for its own callback, and the server log
        // is cleared so only the second show's hits are counted.
        events.clear();
        server.clear();
        load(501);
        inner.show();
        request("track.thirdparty.example/imp/2");
        inner.findViewById(1).performClick();
        // After two loads and shows of the same ad, one tap sends the click tracker exactly once.
        sentOnce("track.thirdparty.example/click/1");
    }

    @Test
    public void anAdOutsideAScrollingViewBearsAScroll() throws Exception {
        ((ViewGroup) inner.getParent()).removeView(inner);
        // The view is moved out of the ScrollView into a plain column.
        LinearLayout screen = new LinearLayout(activity); // the page's own layout, which does not scroll
        screen.addView(inner);
        activity.setContentView(screen);
        inner.init(activity);
        load(501);
        inner.show();
        // the window reports a scroll to its listeners
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(inner.getViewTreeObserver());
        // After the scroll, the creative must still be shown.
        assertTrue(inner.findViewById(1).isShown());
    }

    @Test
    public void aVideoAdMissingASideImageOrAReplyThatIsNoJsonFails() throws Exception {
        inner.init(activity);
        // Zone 405 serves a video ad missing its side image and 406 a reply that is not JSON. Each
        // must report fail alone.
        load(405);
        assertEquals(List.of("fail"), events);
        events.clear();
        load(406);
        assertEquals(List.of("fail"), events);
    }

    @Test
    public void aViewMadeWithTheApplicationContextStartsUp() {
        BlueKai blueKai = BlueKai.getInstance(activity, activity, false, true, "", "", null, null, true);
        // The tracking library's value for this key is set to "none" first, so the check below
        // sees whether init wrote it.
        blueKai.put("velvozo", "none");
        // The view is built with the application context rather than the activity, and init must
        // still run and store "firsttime".
        new AdInnerInterstitalView(activity.getApplicationContext()).init(activity);
        assertEquals("firsttime", blueKai.get("velvozo"));
    }

    @Test
    public void aVideoAdsLeftButtonOpensItsOwnLink() throws Exception {
        inner.init(activity);
        load(402);
        inner.show();
        // The child with id 2 is the video ad's left button, which opens a link of its own.
        inner.findViewById(2).performClick();
        assertEquals("https://www.adcompany.example/left", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anHtmlAdBeforeInitThrowsAndNoAdFails() throws Exception {
        // Here init was never called, yet loading still succeeds.
        load(502);
        assertEquals(List.of("success"), events);
        assertThrows(NoInitException.class, () -> inner.show());
        WebView web = inner.findViewById(1);
        // The HTML is already in the WebView even though show() threw.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Inner HTML ad"));
        events.clear();
        load(999);
        assertEquals(List.of("fail"), events);
    }
}
