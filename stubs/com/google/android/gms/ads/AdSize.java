// Stand-in for Mobile Ads (not served by any registry): banner sizes in dp.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in dp; width -1 means full width. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Anchored adaptive banner: 50 dp high below 468 dp width, else 90. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context c, int widthDp) {
        return new AdSize(widthDp, widthDp < 468 ? 50 : 90);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getHeightInPixels(Context c) {
        return Math.round(height * c.getResources().getDisplayMetrics().density);
    }
}
