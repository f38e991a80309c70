/*
 * State of a video paster: container, volume, controller choice, whether a view is bound, and
 * close delay. Unlike the other native bases, loadAd takes no count, so loadCount is read only
 * from the field. Lifecycle and configuration callbacks must be forwarded by the host activity.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADNativeMediaPasterListener;

/** Base of the video pasters: a video ad played in the game's container before its own video. */
public abstract class ANativeMediaPaster {
    public Activity activity;
    public ADNativeMediaPasterListener listener;
    public boolean autoShow;
    public ViewGroup container;
    public boolean isWindow;
    public boolean isVolumeOn;
    public boolean useDefaultController;
    public boolean hasBindView;
    public int delayShowClosed;
    public int loadCount;

    public abstract void loadAd();

    public abstract void destroy();

    public abstract void setVisible(boolean visible);

    public abstract void setVolumeOn(boolean volumeOn);

    public abstract void onResume();

    public abstract void onStop();

    /**
     * Receives the activity's configuration change, such as a rotation, so a subclass can lay the
     * video out again.
     */
    public abstract void onConfigurationChanged(Configuration newConfig);
}
