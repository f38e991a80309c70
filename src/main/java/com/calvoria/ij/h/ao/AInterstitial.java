/*
 * Holds the activity, listener, target and flags of one interstitial; each platform subclass
 * supplies loading, two ways of showing and closing.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADListener;

/**
 * Base of the interstitials of each platform.
 */
public abstract class AInterstitial {
    public Activity activity;
    public ADListener listener;
    public String target;
    public boolean autoShow;
    public boolean isReport;
    public ViewGroup container;

    public abstract void loadAd();

    public abstract void show();

    public abstract void showAsPopupWindow();

    public abstract void closeAd();
}
