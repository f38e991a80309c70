/*
 * Plain public state a platform subclass reads when it loads and places native custom ads; nothing
 * here checks the values, so whatever the caller writes reaches the subclass unchanged.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADNativeCustomListener;

/**
 * Base of the native custom ads: loadCount ads shown in the game's container (or, isWindow, in a
 * window of width x height at the margins).
 */
public abstract class ANativeCustom {
    public Activity activity;
    public ADNativeCustomListener listener;
    public String target;
    public boolean autoShow;
    public boolean canClosed;
    public boolean isWindow;
    public boolean isReport;
    public ViewGroup container;
    public int width;
    public int height;
    public int leftMargin;
    public int topMargin;
    public int loadCount;

    /**
     * The count is also a parameter here, so this argument and the loadCount field can differ.
     */
    public abstract void loadAd(int loadCount);

    public abstract void destroy();

    public abstract void setVisible(boolean visible);
}
