/*
 * Decides whether to ask for a rating, records that it asked, and shows a dialog with Rate and
 * Later buttons. Rate marks the app as rated and opens its store page.
 */
package com.ralrelio.christmassongs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ralrelio.christmassongs.util.Utilities;

/**
 * The prompt to rate the app.
 */
public class MyRatingDialog {

    /**
     * Asks at most once a run, from the RATE_TRIGGER-th run on, until the user has rated; force
     * asks anyway. Returns whether it asked.
     */
    public static boolean showRatingDialogIfNeeded(final Activity activity, boolean force) {
        final Utilities.ReviewHolder rh = Utilities.getAppReviewData(activity);
        final SharedPreferences preferences = activity.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // With force false and runCnt at or above RATE_TRIGGER, an unrated app is asked on run 5
        // unless ratingAskedRun is already 5.
        if (!force && (rh.rated || rh.runCnt < MainActivity.RATE_TRIGGER || preferences.getInt("ratingAskedRun", 0) == rh.runCnt))
            return false;
        // Saved before the dialog shows, so a second call in the same run returns false even if
        // the user ignores it.
        preferences.edit().putInt("ratingAskedRun", rh.runCnt).apply();
        Utilities.createThemedAlertDialog(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.quit_rate_text)
                .setPositiveButton(R.string.buttonRate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored first, so the prompt does not return even if the store page fails
                        // to open.
                        Utilities.storeRated(activity);
                        // The cast needs the caller to be a BaseActivity.
                        MainActivity.startMarketPage((BaseActivity) activity, activity.getPackageName());
                    }
                })
                .setNegativeButton(R.string.buttonLater, null)
                .show();
        return true;
    }
}
