/*
 * Fixes the ad type to banner and holds the container that a shown banner draws into.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;
import android.widget.FrameLayout;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * Base of banner adapters.
 */
public abstract class BannerAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    private FrameLayout mContainer;

    public BannerAdapter(Context context, String gridName) {
        super(context, gridName, O7AdType.BANNER);
    }

    /**
     * Milliseconds the banner has been on screen since its show.
     */
    public long getShownTime() {
        // Time since the base's show start, e.g. a banner read 2500 ms after its show returns
        // 2500.
        return System.currentTimeMillis() - mShowStartTime;
    }

    /**
     * The game's container that the banner shows in; the banner manager sets it before the show.
     */
    public void setContainer(FrameLayout container) {
        mContainer = container;
    }

    public FrameLayout getContainer() {
        // Null until setContainer is called.
        return mContainer;
    }
}
