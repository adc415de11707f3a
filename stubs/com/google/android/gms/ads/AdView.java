// Stand-in for Mobile Ads (not served by any registry): a banner that stays blank.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context c) {
        super(c);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
        requestLayout();
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** No ad server: requests nothing; the view stays blank. */
    public void loadAd(AdRequest request) {
    }

    /** Drops the ad size so the view collapses. */
    public void destroy() {
        adSize = null;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = adSize == null ? 0 : adSize.getHeightInPixels(getContext());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), h);
    }
}
