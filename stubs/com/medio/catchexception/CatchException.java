// Stand-in for the maker's CatchException (not served by any registry): logs to Logcat.
package com.medio.catchexception;

import android.util.Log;

public final class CatchException {
    private static final String TAG = "CatchException";

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void log(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
