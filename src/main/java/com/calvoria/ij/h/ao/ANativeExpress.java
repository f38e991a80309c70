/*
 * State of native express ads placed in the game's container, or in a window at the margins when
 * isWindow is set. Size is held in public fields and also changes through setAdSize; loadAd,
 * destroy and setVisible are left to each platform.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADNativeExpressListener;

/** Base of the native express ads (rendered by the platform) shown in the game's container. */
public abstract class ANativeExpress {
    public Activity activity;
    public ADNativeExpressListener listener;
    public boolean autoShow;
    public boolean canClosed;
    public boolean isVideo;
    public boolean isWindow;
    public ViewGroup container;
    public int width;
    public int height;
    public int leftMargin;
    public int topMargin;
    public int loadCount;

    public abstract void loadAd(int loadCount);

    public abstract void destroy();

    public abstract void setVisible(boolean visible);

    public abstract void setAdSize(int width, int height);
}
