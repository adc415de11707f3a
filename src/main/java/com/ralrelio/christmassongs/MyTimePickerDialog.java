/*
 * Builds a dialog with an hour picker and a minute picker side by side, split by a colon, starting
 * at the given values. Only the OK button reports the chosen pair to the listener; closing the
 * dialog in any other way reports nothing.
 */
package com.ralrelio.christmassongs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Picks a duration in hours (0..23) and minutes (0..59).
 */
public class MyTimePickerDialog extends AlertDialog {

    /**
     * Gets the duration as separate hours and minutes, as chosen.
     */
    public interface OnTimeSetListener {
        void onTimeSet(int hours, int minutes);
    }

    public MyTimePickerDialog(Context context, final OnTimeSetListener listener, int hours, int minutes) {
        super(context, R.style.MyAlertDialogStyle);
        // 0..23 hours and 0..59 minutes, so the longest duration is 23:59.
        final NumberPicker hourPicker = picker(context, 23, hours);
        final NumberPicker minutePicker = picker(context, 59, minutes);
        final TextView separator = new TextView(context);
        separator.setText(":");
        final LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.addView(hourPicker);
        layout.addView(separator);
        layout.addView(minutePicker);
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The pickers' values are read when OK is pressed.
                listener.onTimeSet(hourPicker.getValue(), minutePicker.getValue());
            }
        });
    }

    /**
     * Every picker starts its range at 0.
     */
    private static NumberPicker picker(Context context, int max, int value) {
        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }
}
