/*
 * Core-flavor stand-alone class whose only method, initSoomlaIfSetInGrid, ignores its arguments
 * and just logs a debug message that nothing is done.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;

import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.funnetworks.util.Logger;

public class SoomlaManager {
    private static final String TAG = Logger.createTag(SoomlaManager.class);

    public static void initSoomlaIfSetInGrid(Activity activity, BannerConfig bannerConfig) {
        Logger.debug(TAG, "SoomlaManager is not implemented in core flavor! Doing nothing...");
    }

}
