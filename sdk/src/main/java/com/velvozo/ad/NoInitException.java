package com.velvozo.ad;

/**
 * Thrown by show() of the full-screen views (AdInterstitialView, AdInnerInterstitalView) when
 * init(activity) was not called first.
 */
public class NoInitException extends RuntimeException {

	/**
	 * Unchecked, so callers of show() are not forced to catch it.
	 */
	public NoInitException() {
		super("init(Activity) must be called before show()");
	}
}
