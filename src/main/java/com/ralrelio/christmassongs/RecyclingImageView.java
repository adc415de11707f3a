/*
 * Tells each RecyclingBitmapDrawable when this view starts and stops showing it, so the drawable
 * can recycle its bitmap once no view uses it.
 */
package com.ralrelio.christmassongs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that tells a RecyclingBitmapDrawable when it starts and stops showing it.
 */
public class RecyclingImageView extends AppCompatImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        final Drawable previous = getDrawable();
        super.setImageDrawable(drawable);
        // The new drawable is counted before the old one is released, so setting the same drawable
        // again moves its count up and then down, never through zero.
        notifyDrawable(drawable, true);
        notifyDrawable(previous, false);
    }

    private static void notifyDrawable(Drawable drawable, boolean isDisplayed) {
        if (drawable instanceof RecyclingBitmapDrawable) ((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
    }
}
