/*
 * Counts the views that show this drawable and recycles its bitmap once that count drops to zero
 * after it was shown at least once.
 */
package com.ralrelio.christmassongs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable that frees its bitmap once no RecyclingImageView shows it any more.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private int displayCount = 0;
    /**
     * Protects a drawable that was never shown: its count starts at zero, which alone never
     * triggers recycling.
     */
    private boolean hasBeenDisplayed = false;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public synchronized void setIsDisplayed(boolean isDisplayed) {
        if (isDisplayed) {
            displayCount++;
            hasBeenDisplayed = true;
        } else {
            displayCount--;
        }
        final Bitmap bitmap = getBitmap();
        if (displayCount <= 0 && hasBeenDisplayed && bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
