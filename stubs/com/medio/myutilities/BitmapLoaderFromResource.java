// Stand-in for the maker's myutilities (not served by any registry): sampled decode.
package com.medio.myutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapLoaderFromResource {
    /** Decodes resId subsampled to about reqWidth x reqHeight; null on failure. */
    public static Bitmap decodeSampledBitmapFromResourceMemOpt(Context c, Resources res, int resId,
            int reqWidth, int reqHeight, Bitmap.Config config) {
        if (resId == 0) {
            return null;
        }
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, o);
            int sample = 1;
            while (reqWidth > 0 && reqHeight > 0 && o.outWidth / (sample * 2) >= reqWidth
                    && o.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
            o.inJustDecodeBounds = false;
            o.inSampleSize = sample;
            o.inPreferredConfig = config;
            return BitmapFactory.decodeResource(res, resId, o);
        } catch (Resources.NotFoundException | OutOfMemoryError e) {
            return null;
        }
    }
}
