/*
 * Holds fixed ad dimensions in pixels and maps each one to the matching Google Mobile Ads AdSize.
 * Other code can only use the six presets, because the constructor is package-private.
 */
package com.velvozo.ad;

public final class AdSize {
    public static final AdSize MA320X50 = new AdSize(320, 50);
    public static final AdSize MA320X100 = new AdSize(320, 100);
    public static final AdSize MA300X250 = new AdSize(300, 250);
    public static final AdSize MA468X60 = new AdSize(468, 60);
    public static final AdSize MA728X90 = new AdSize(728, 90);
    public static final AdSize MA300X100 = new AdSize(300, 100);

    private int adW;
    private int adH;

    /**
     * Package-private, so other code cannot create sizes beyond the presets.
     */
    AdSize(int w, int h) {
        this.adW = w;
        this.adH = h;
    }

    public int getAdWidth() {
        return adW;
    }

    public int getAdHeight() {
        return adH;
    }

    /**
     * Matches on the exact width and height pair. For example, 728 by 90 returns LEADERBOARD.
     */
    public com.google.android.gms.ads.AdSize getAdMobAdSizeType() {
        if (adW == 320 && adH == 50) {
            return com.google.android.gms.ads.AdSize.BANNER;
        } else if (adW == 320 && adH == 100) {
            return com.google.android.gms.ads.AdSize.LARGE_BANNER;
        } else if (adW == 300 && adH == 250) {
            return com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE;
        } else if (adW == 468 && adH == 60) {
            return com.google.android.gms.ads.AdSize.FULL_BANNER;
        } else if (adW == 728 && adH == 90) {
            return com.google.android.gms.ads.AdSize.LEADERBOARD;
        } else {
            // Covers 300x100, the one preset with no explicit branch, and any other size made
            // within the package.
            return com.google.android.gms.ads.AdSize.SMART_BANNER;
        }
    }
}
