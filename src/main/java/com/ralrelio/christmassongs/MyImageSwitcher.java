/*
 * Drives the layout's imageSwitcher. Each picture change slides the new image in from the side the
 * user moved toward, or not at all for the same song. The new image then zooms from 1 to 1.15 over
 * 20 seconds, and a flag reports whether that zoom is still running. releaseImages stops both
 * views' animations and drops their drawables.
 */
package com.ralrelio.christmassongs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

/**
 * The song's picture on the player screen (the layout's imageSwitcher): a new picture slides in,
 * then slowly zooms.
 */
public class MyImageSwitcher {
    /**
     * The zoom waits SLIDE_MS, so it starts once the slide is over.
     */
    private static final long SLIDE_MS = 400, ZOOM_MS = 20000;

    private final ImageSwitcher switcher;
    /**
     * True from setActualImage until the zoom ends or releaseImages runs.
     */
    private boolean zooming = false;

    public MyImageSwitcher(final Context context) {
        switcher = ((Activity) context).findViewById(R.id.imageSwitcher);
        switcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                // The factory makes the switcher's two views, each filling the switcher.
                final RecyclingImageView view = new RecyclingImageView(context);
                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return view;
            }
        });
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        // Applies to both views, so the next picture also uses this scale type.
        for (int i = 0; i < switcher.getChildCount(); i++) ((ImageView) switcher.getChildAt(i)).setScaleType(scaleType);
    }

    /**
     * direction: '\1' after moving forward (slides in from the right), '\2' after moving back
     * (from the left), '\0' the same song (no slide).
     */
    public void setActualImage(Drawable drawable, char direction) {
        if (direction == '\0') {
            switcher.setInAnimation(null);
            switcher.setOutAnimation(null);
        } else {
            // Forward: the new picture enters from one parent width to the right (1 to 0) and the
            // old one leaves to the left (0 to -1); back mirrors this.
            final float from = direction == '\1' ? 1f : -1f;
            switcher.setInAnimation(slide(from, 0f));
            switcher.setOutAnimation(slide(0f, -from));
        }
        // the leaving picture's zoom stops here, so its end cannot clear the new zoom's flag
        switcher.getCurrentView().animate().cancel();
        // The drawable goes into the hidden view, which then becomes the current one.
        switcher.setImageDrawable(drawable);

        // Now the new picture; its scale is reset because a view may still hold the 1.15 from an
        // earlier zoom.
        final View view = switcher.getCurrentView();
        view.setScaleX(1f);
        view.setScaleY(1f);
        zooming = true;
        // With no slide the zoom starts at once; otherwise it waits 400 ms.
        view.animate().scaleX(1.15f).scaleY(1.15f).setDuration(ZOOM_MS).setStartDelay(direction == '\0' ? 0 : SLIDE_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        zooming = false;
                    }
                });
    }

    /**
     * Relative to the parent, so 1 is one full switcher width.
     */
    private static Animation slide(float fromX, float toX) {
        final Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(SLIDE_MS);
        return animation;
    }

    public void releaseImages() {
        for (int i = 0; i < switcher.getChildCount(); i++) {
            switcher.getChildAt(i).animate().cancel();
            ((ImageView) switcher.getChildAt(i)).setImageDrawable(null);
        }
        // Set here because a cancelled zoom's end action does not run.
        zooming = false;
    }

    public boolean isZoomingAnimationInProgress() {
        return zooming;
    }
}
