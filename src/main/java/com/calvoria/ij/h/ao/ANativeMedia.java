/*
 * State of native video ads shown in the game's container: volume, controller choice and load
 * count. onResume and onStop exist so the host can forward its own lifecycle callbacks to the
 * playing video.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADNativeMediaListener;

/** Base of the native media (video) ads shown in the game's container. */
public abstract class ANativeMedia {
    public Activity activity;
    public ADNativeMediaListener listener;
    public boolean autoShow;
    public boolean canClosed;
    public boolean isWindow;
    public boolean isVolumeOn;
    public boolean useDefaultController;
    public ViewGroup container;
    public int loadCount;

    public abstract void loadAd(int loadCount);

    public abstract void destroy();

    public abstract void setVisible(boolean visible);

    public abstract void setVolumeOn(boolean volumeOn);

    public abstract void onResume();

    public abstract void onStop();
}
