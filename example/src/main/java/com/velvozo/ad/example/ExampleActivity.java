/*
 * Builds one vertical screen that holds a banner on top and a native ad layout below, each filled
 * from the ad server for its own zone. The banner asks for zone 101 at 320x50. It is shown only
 * from its success callback and set to GONE on failure. The native layout stays hidden until the
 * native ad for zone "201" arrives. The result then fills the texts, downloads the cover into its
 * ImageView, reveals the layout and registers the cover and the button for taps.
 */
package com.velvozo.ad.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvozo.ad.AdSize;
import com.velvozo.ad.AdView;
import com.velvozo.ad.CFNativeAd;
import com.velvozo.ad.Listener.AdNativeListener;
import com.velvozo.ad.Listener.AdViewListener;

import java.util.Arrays;

/**
 * One screen, as an app builds it: a banner (AdView) on top and a native ad (CFNativeAd) below,
 * each asking the ad server for its zone.
 */
public class ExampleActivity extends Activity {

	/**
	 * The zone is an int for the banner and a String for the native ad, as each API takes it. Both
	 * stay package-visible so RunExample can print them.
	 */
	static final int BANNER_ZONE = 101;
	static final String NATIVE_ZONE = "201";

	/**
	 * These are package-private rather than private because RunExample reads them after setup to
	 * check what the screen ended up showing.
	 */
	AdView banner;
	LinearLayout nativeView;
	TextView nativeTitle;
	TextView nativeBody;
	TextView nativeAdvertiser;
	ImageView nativeCover;
	Button nativeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);

		banner = new AdView(this);
		screen.addView(banner);
		// The banner displays only through show() in the success callback. A failed load sets it
		// to GONE, so it takes no space in the column.
		banner.setOnAdViewLoaded(new AdViewListener() {
			@Override
			public void OnAdViewLoadSuccess() {
				banner.show();
			}

			@Override
			public void OnAdViewLoadFail() {
				banner.setVisibility(View.GONE);
			}

			@Override
			public void OnAdViewClickToAd() {
			}
		});
		// RunExample later expects the served creative to be 320 pixels wide, matching this size.
		banner.getAd(BANNER_ZONE, AdSize.MA320X50);

		nativeView = new LinearLayout(this);
		nativeView.setOrientation(LinearLayout.VERTICAL);
		// The layout starts GONE and becomes VISIBLE only in onNativeAdResult, so empty texts and
		// an unlabeled button are never shown while waiting or after a failure.
		nativeView.setVisibility(View.GONE);
		nativeCover = new ImageView(this);
		nativeTitle = new TextView(this);
		nativeBody = new TextView(this);
		nativeAdvertiser = new TextView(this);
		nativeButton = new Button(this);
		// LayoutParams take pixels, so the cover is fixed at 320 by 180 px whatever image arrives.
		nativeView.addView(nativeCover, new LinearLayout.LayoutParams(320, 180));
		nativeView.addView(nativeTitle);
		nativeView.addView(nativeBody);
		nativeView.addView(nativeAdvertiser);
		nativeView.addView(nativeButton);
		screen.addView(nativeView);

		CFNativeAd nativeAd = new CFNativeAd(this);
		nativeAd.setOnNativeListener(new AdNativeListener() {
			@Override
			public void getFBNativeID(String ID) {
			}

			@Override
			public void onNativeAdResult(CFNativeAd ad) {
				nativeTitle.setText(ad.getAdTitle());
				nativeBody.setText(ad.getAdContent());
				nativeAdvertiser.setText(ad.getAdvertiser());
				nativeButton.setText(ad.getAdButtonText());
				// The image is fetched into nativeCover. RunExample waits until this view holds a
				// bitmap.
				ad.downloadAndDisplayImage(ad.getAdCoverImage(), nativeCover);
				nativeView.setVisibility(View.VISIBLE);
				// Only the cover and the button are listed as tap targets. The three text views
				// are not.
				ad.registerViewForInteraction(nativeView, Arrays.<View>asList(nativeCover, nativeButton));
			}

			@Override
			public void onNativeAdOnFailed() {
				nativeView.setVisibility(View.GONE);
			}

			@Override
			public void onNativeAdClick() {
			}
		});
		// No other load call is made on nativeAd, so the result for zone 201 reaches the listener
		// set above.
		nativeAd.setAdID(NATIVE_ZONE);

		// The content view is set only once both parts have been added to the column.
		setContentView(screen);
	}
}
