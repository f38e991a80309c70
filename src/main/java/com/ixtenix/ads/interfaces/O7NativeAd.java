/*
 * Adds showing a loaded native ad in a given activity to fetch and isLoaded.
 */
package com.ixtenix.ads.interfaces;

import android.app.Activity;

public interface O7NativeAd extends O7Ad {

    void show(Activity activity);
}
