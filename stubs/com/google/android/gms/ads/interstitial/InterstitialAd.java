// Stand-in for Mobile Ads (not served by any registry): interstitials never load.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    /** No ad server: reports a load failure (code 3) on the main looper. */
    public static void load(Context c, String adUnitId, AdRequest r,
            InterstitialAdLoadCallback cb) {
        new Handler(Looper.getMainLooper()).post(() ->
                cb.onAdFailedToLoad(new LoadAdError(3, "no ad server: nothing to load")));
    }

    public abstract void show(Activity a);

    public abstract void setFullScreenContentCallback(FullScreenContentCallback cb);
}
