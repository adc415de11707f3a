/*
 * Shows a spinning progress bar as its only content, in the given theme.
 */
package com.ralrelio.christmassongs;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * A message with a spinning progress bar.
 */
public class MyProgressDialog extends AlertDialog {
    public MyProgressDialog(Context context, int theme) {
        super(context, theme);
        setView(new ProgressBar(context));
    }
}
