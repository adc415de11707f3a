package com.ralrelio.christmassongs;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The main screen's background picture: it always fills the view, cropping what sticks out.
 */
public class CustomImageView extends RecyclingImageView {

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }
}
