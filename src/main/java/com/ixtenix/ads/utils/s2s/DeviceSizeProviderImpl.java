/*
 * Answers screen size and density queries from the display metrics read once in the constructor.
 * Sizes come either as raw pixels or as pixels divided by density.
 */
package com.ixtenix.ads.utils.s2s;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size from the display metrics.
 */
public class DeviceSizeProviderImpl implements DeviceSizeProvider {

    private final DisplayMetrics mMetrics;

    public DeviceSizeProviderImpl(Context context) {
        mMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public int getScreenWidth() {
        return mMetrics.widthPixels;
    }

    @Override
    public int getScreenHeight() {
        return mMetrics.heightPixels;
    }

    @Override
    public int getScreenWidthLP() {
        // Pixels divided by density, truncated toward zero: a 1080-pixel width at density 2.625
        // gives 411.
        return (int) (mMetrics.widthPixels / mMetrics.density);
    }

    @Override
    public int getScreenHeightLP() {
        return (int) (mMetrics.heightPixels / mMetrics.density);
    }

    @Override
    public float getDPI() {
        // densityDpi is an int and is widened to float here.
        return mMetrics.densityDpi;
    }
}
