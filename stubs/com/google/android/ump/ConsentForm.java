// Stand-in for UMP consent SDK (not served by any registry): form listener.
package com.google.android.ump;

public interface ConsentForm {
    /** Told when a form closes; formError is null on success. */
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
