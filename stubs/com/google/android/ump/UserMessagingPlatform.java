// Stand-in for UMP consent SDK (not served by any registry): no form ever needed.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static ConsentInformation info;

    public static synchronized ConsentInformation getConsentInformation(Context c) {
        if (info == null || info.appContext != c.getApplicationContext()) {
            info = new ConsentInformation(c.getApplicationContext());
        }
        return info;
    }

    /** No form is required: reports dismissal on the main looper. */
    public static void loadAndShowConsentFormIfRequired(Activity a,
            ConsentForm.OnConsentFormDismissedListener l) {
        new Handler(Looper.getMainLooper()).post(() -> l.onConsentFormDismissed(null));
    }

    /** Shows a plain notice; reports dismissal when it closes. */
    public static void showPrivacyOptionsForm(Activity a,
            ConsentForm.OnConsentFormDismissedListener l) {
        new AlertDialog.Builder(a)
                .setTitle("Privacy options")
                .setMessage("No consent server is reachable here; ads are not personalised.")
                .setPositiveButton("OK", null)
                .setOnDismissListener(d -> l.onConsentFormDismissed(null))
                .show();
    }
}
