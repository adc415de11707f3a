// Stand-in for Firebase Remote Config (not served by any registry): defaults XML only.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** The single instance, bound to the current application. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null || instance.context != ActivityThread.currentApplication()) {
            instance = new FirebaseRemoteConfig(ActivityThread.currentApplication());
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings s) {
        settings = s;
        return Tasks.forResult(null);
    }

    /** Loads defaultsMap/entry/key,value pairs from an XML resource. */
    public Task<Void> setDefaultsAsync(int xmlResId) {
        try (XmlResourceParser p = context.getResources().getXml(xmlResId)) {
            String key = null;
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                String tag = ev == XmlPullParser.START_TAG ? p.getName() : null;
                if ("key".equals(tag)) {
                    key = p.nextText().trim();
                } else if ("value".equals(tag) && key != null) {
                    values.put(key, p.nextText());
                    key = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    /** True for "1", "true", "t", "yes", "y" or "on" (any case); false when missing. */
    public boolean getBoolean(String key) {
        String v = values.get(key);
        return v != null && Arrays.asList("1", "true", "t", "yes", "y", "on")
                .contains(v.trim().toLowerCase(Locale.ROOT));
    }

    /** The value as a long; 0 when missing or unparsable. */
    public long getLong(String key) {
        try {
            return Long.parseLong(values.get(key).trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** No server to fetch from: fails, and the defaults stay in force. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new IOException("no remote config server here"));
    }
}
