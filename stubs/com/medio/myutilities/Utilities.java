// Stand-in for the maker's myutilities (not served by any registry): small helpers.
package com.medio.myutilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import com.medio.locale.LocaleManager;

import java.util.Map;

@SuppressWarnings("deprecation")
public final class Utilities {
    public static class LocaleHolder {
        public final String lang;
        public final String country;

        public LocaleHolder(String lang, String country) {
            this.lang = lang;
            this.country = country;
        }
    }

    /** Lets the layout draw under a transparent status bar. */
    public static void setStatusbarTransparent(Activity a) {
        Window w = a.getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.TRANSPARENT);
    }

    /** Falls back to an offered language (and saves it) and to the system country. */
    public static LocaleHolder checkAndPrepareLanguage(Context c, Map<String, String> languages,
            String lang, String country) {
        if (lang == null || !languages.containsKey(lang)) {
            boolean en = languages.isEmpty() || languages.containsKey("en");
            lang = en ? "en" : languages.keySet().iterator().next();
            LocaleManager.setLanguage(c, lang);
        }
        if (country == null || country.isEmpty()) {
            country = LocaleManager.getSystemCountry(c);
        }
        return new LocaleHolder(lang, country);
    }

    public static boolean checkNetworkConnection(Context c) {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDebugable(Context c) {
        return (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** A 40 ms buzz. */
    public static void vibrate(Context c) {
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            v.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
}
