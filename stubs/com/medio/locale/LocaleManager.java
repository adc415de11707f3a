// Stand-in for the maker's LocaleManager (not served by any registry): saved UI language.
package com.medio.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import java.util.Locale;

public final class LocaleManager {
    private static final String PREFS = "LocaleManager";
    private static final String KEY = "language";

    /** The saved language, else the system language. */
    public static String getLanguage(Context c) {
        String lang = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        return lang != null ? lang : systemLocale().getLanguage();
    }

    public static void setLanguage(Context c, String lang) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, lang).apply();
    }

    /** Returns a context whose configuration uses the given language. */
    public static Context updateConfig(Context c, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration(c.getResources().getConfiguration());
        config.setLocale(locale);
        return c.createConfigurationContext(config);
    }

    /** Puts the saved language's locale on the given configuration. */
    public static void updateConfig(Context c, Configuration config) {
        Locale locale = new Locale(getLanguage(c));
        Locale.setDefault(locale);
        config.setLocale(locale);
    }

    /** Upper-case two-letter country of the network, SIM or system locale; never null. */
    public static String getSystemCountry(Context c) {
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getNetworkCountryIso();
        if (tm != null && (country == null || country.isEmpty())) {
            country = tm.getSimCountryIso();
        }
        if (country == null || country.isEmpty()) {
            country = systemLocale().getCountry();
        }
        return country == null ? "" : country.toUpperCase(Locale.ROOT);
    }

    private static Locale systemLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }
}
