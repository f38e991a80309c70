/*
 * A shared base for full-screen adapters; the subclass passes its ad type, interstitial or
 * rewarded.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * Base of interstitial and rewarded adapters.
 */
public abstract class FullpageAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    public FullpageAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }
}
