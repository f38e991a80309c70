/*
 * Lets callers start loading an ad of one type and later ask whether one is ready.
 */
package com.ixtenix.ads.interfaces;

import android.app.Activity;

/**
 * An ad type's manager: fetch runs its waterfall, isLoaded tells whether one adapter filled.
 */
public interface O7Ad {

    void fetch(Activity activity);

    boolean isLoaded();
}
