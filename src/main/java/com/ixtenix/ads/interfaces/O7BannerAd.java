/*
 * Adds banner positioning, showing inside a container and hiding to the shared ad contract, all
 * annotated to run on the UI thread.
 */
package com.ixtenix.ads.interfaces;

import android.app.Activity;
import android.support.annotation.UiThread;
import android.widget.FrameLayout;

public interface O7BannerAd extends O7Ad {

    @UiThread
    void setBannerPosition(int position, Activity activity);

    @UiThread
    void show(Activity activity, FrameLayout container);

    @UiThread
    void hide();
}
