// Stand-in for UMP consent SDK (not served by any registry): consent never required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static volatile PrivacyOptionsRequirementStatus configured =
            PrivacyOptionsRequirementStatus.NOT_REQUIRED;

    final Context appContext;
    private final SharedPreferences prefs;
    private PrivacyOptionsRequirementStatus status = PrivacyOptionsRequirementStatus.UNKNOWN;

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError e);
    }

    /** Whether a privacy options entry point is required. */
    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

    ConsentInformation(Context appContext) {
        this.appContext = appContext;
        prefs = appContext.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
        if (prefs.getBoolean("updated", false)) {
            status = configured;
        }
    }

    /** Consent is not required: records the update and reports success on the main looper. */
    public void requestConsentInfoUpdate(Activity a, ConsentRequestParameters p,
            OnConsentInfoUpdateSuccessListener ok, OnConsentInfoUpdateFailureListener fail) {
        prefs.edit().putBoolean("updated", true).apply();
        status = configured;
        new Handler(Looper.getMainLooper()).post(ok::onConsentInfoUpdateSuccess);
    }

    /** True once an update has succeeded, now or in an earlier start. */
    public boolean canRequestAds() {
        return prefs.getBoolean("updated", false);
    }

    /** UNKNOWN before an update, else the configured status. */
    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return status;
    }

    /** For tests: the status the next update reports. */
    public static void setPrivacyOptionsRequirementForTest(PrivacyOptionsRequirementStatus s) {
        configured = s;
    }
}
