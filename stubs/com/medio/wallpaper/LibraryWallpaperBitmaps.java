// Stand-in for the maker's wallpaper library (not served by any registry): scale and crop.
package com.medio.wallpaper;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class LibraryWallpaperBitmaps {
    /** "autofill" scales to cover width x height, any other mode to fit inside. */
    public Bitmap scaleBitmap(Bitmap src, String mode, WallpaperManager wm, DisplayMetrics metrics,
            int width, int height) {
        if (width <= 0) {
            width = metrics.widthPixels;
        }
        if (height <= 0) {
            height = metrics.heightPixels;
        }
        float sx = (float) width / src.getWidth();
        float sy = (float) height / src.getHeight();
        float s = "autofill".equals(mode) ? Math.max(sx, sy) : Math.min(sx, sy);
        int w = Math.max(1, Math.round(src.getWidth() * s));
        int h = Math.max(1, Math.round(src.getHeight() * s));
        return replace(src, Bitmap.createScaledBitmap(src, w, h, true));
    }

    /** Centre-crops src to at most width x height. */
    public Bitmap prepareBitmap(Bitmap src, WallpaperManager wm, int width, int height) {
        int w = Math.min(src.getWidth(), width);
        int h = Math.min(src.getHeight(), height);
        if (w == src.getWidth() && h == src.getHeight()) {
            return src;
        }
        int x = (src.getWidth() - w) / 2;
        int y = (src.getHeight() - h) / 2;
        return replace(src, Bitmap.createBitmap(src, x, y, w, h));
    }

    private static Bitmap replace(Bitmap src, Bitmap out) {
        if (out != src) {
            src.recycle();
        }
        return out;
    }
}
