package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdSize (AdMob is not served): only the constants that
 * com.velvozo.ad.AdSize.getAdMobAdSizeType names.
 */
public final class AdSize {
    /**
     * Unlike AdMob's, these sizes carry no width or height.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize LARGE_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
    public static final AdSize FULL_BANNER = new AdSize();
    public static final AdSize LEADERBOARD = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
