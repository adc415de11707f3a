// Stand-in for Mobile Ads (not served by any registry): no ad server; only marks the SDK ready.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {
    private static volatile boolean initialized;
    private static volatile float appVolume = 1f;

    /** Marks the SDK initialised and reports an empty adapter map on the main looper. */
    public static void initialize(Context c, OnInitializationCompleteListener l) {
        initialized = true;
        if (l == null) {
            return;
        }
        InitializationStatus status = Collections::emptyMap;
        new Handler(Looper.getMainLooper()).post(() -> l.onInitializationComplete(status));
    }

    public static void setAppVolume(float v) {
        appVolume = v;
    }

    public static float getAppVolume() {
        return appVolume;
    }

    /** For tests: whether initialize() has run. */
    public static boolean isInitialized() {
        return initialized;
    }
}
