/*
 * Static helpers over the app's private preferences file and its dialogs. The review data pairs a
 * rated flag with a start counter that storeAppVersionCodeAndRunCounter raises by one on each
 * call. The permission helpers store a flag per permission; combined with the system's rationale
 * check, that flag reveals a permanent refusal. Both dialogs use the themed builder, for the terms
 * with the privacy options and for the language choice.
 */
package com.ralrelio.christmassongs.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.medio.locale.LocaleManager;
import com.ralrelio.christmassongs.Languages;
import com.ralrelio.christmassongs.MainActivity;
import com.ralrelio.christmassongs.R;

import java.util.Arrays;
import java.util.Locale;

public class Utilities {

    /**
     * A plain holder for the two values getAppReviewData reads; a fresh one is filled on each
     * call, so changing it saves nothing.
     */
    public static class ReviewHolder {
        /**
         * Becomes true only through storeRated and is read back from the key "rated".
         */
        public boolean rated;
        /**
         * The number of starts counted so far, 0 when none has been stored.
         */
        public int runCnt;
    }

    private static SharedPreferences preferences(Context context) {
        // Every key used here lives in this one private file, including one key per permission
        // name.
        return context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * R.array.sounds_mask in the given language: 0 where that sound is off.
     */
    public static TypedArray getSoundsMask(Context context, String lang) {
        // The configuration is copied, so the app's own resources keep their locale and only this
        // lookup uses lang.
        final Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(lang));
        // Resolving through a configuration context picks the variant of the array for that
        // language.
        return context.createConfigurationContext(config).getResources().obtainTypedArray(R.array.sounds_mask);
    }

    public static AlertDialog.Builder createThemedAlertDialog(Context context) {
        // Both dialogs here go through this builder, so they share R.style.MyAlertDialogStyle.
        return new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
    }

    public static void storeRated(Context context) {
        preferences(context).edit().putBoolean("rated", true).apply();
    }

    public static ReviewHolder getAppReviewData(Context context) {
        final ReviewHolder holder = new ReviewHolder();
        holder.rated = preferences(context).getBoolean("rated", false);
        holder.runCnt = preferences(context).getInt("runCnt", 0);
        return holder;
    }

    /**
     * Counts this start and keeps the version code that ran it.
     */
    public static void storeAppVersionCodeAndRunCounter(Context context) {
        int versionCode = 0;
        try {
            // Reads the older int versionCode field of PackageInfo; if the lookup fails, 0 is
            // stored.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The counter is read and written back plus one, so the first start stores 1 and the
        // second stores 2.
        preferences(context).edit()
                .putInt("versionCode", versionCode)
                .putInt("runCnt", getAppReviewData(context).runCnt + 1)
                .apply();
    }

    /**
     * The terms, with a button to the consent's privacy options where consent requires them.
     */
    public static void showTermsOfUseDialog(final Activity activity, boolean privacyOptionsRequired) {
        final AlertDialog.Builder builder = createThemedAlertDialog(activity);
        builder.setTitle(R.string.menu_terms);
        builder.setMessage(R.string.terms_of_use);
        builder.setPositiveButton(R.string.buttonOK, null);
        // Without the requirement, only the OK button shows.
        if (privacyOptionsRequired) {
            builder.setNeutralButton(R.string.privacy_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The form's callback only logs a failure; success needs no action.
                    UserMessagingPlatform.showPrivacyOptionsForm(activity, (FormError formError) -> {
                        if (formError != null) Log.w(Utilities.class.getSimpleName(), formError.getMessage());
                    });
                }
            });
        }
        builder.show();
    }

    /**
     * The offered languages; a choice is saved and the screen starts again in it.
     */
    public static void showLanguageDialog(final Context context, Languages languages) {
        // Codes and display names come from the same map, so index i of one matches index i of the
        // other. The current language's index preselects it, or -1 selects nothing when that
        // language is not offered.
        final String[] codes = languages.keySet().toArray(new String[0]);
        createThemedAlertDialog(context)
                .setTitle(R.string.menu_language)
                .setSingleChoiceItems(languages.values().toArray(new String[0]), Arrays.asList(codes).indexOf(LocaleManager.getLanguage(context)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes before the language is saved and the activity is
                        // rebuilt in it; the cast requires context to be an Activity.
                        dialog.dismiss();
                        LocaleManager.setLanguage(context, codes[which]);
                        ((Activity) context).recreate();
                    }
                })
                .show();
    }

    /**
     * Remembers that the rationale for this permission was due, so that its absence later means
     * "never ask again".
     */
    public static void setShouldShowStatus(Context context, String permission) {
        // The permission name itself is the preference key.
        preferences(context).edit().putBoolean(permission, true).apply();
    }

    public static boolean neverAskAgainSelected(Activity activity, String permission) {
        // True only when the flag was saved and the system no longer asks for a rationale: a saved
        // flag with no rationale gives true, and a fresh install with no flag gives false.
        return preferences(activity).getBoolean(permission, false) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
