/*
 * Holds only state, no methods: activity, listener, target, the container the ad fills, an
 * optional skip view, and stretch and report flags.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADSplashListener;

/**
 * Base of the splash ads of each platform. The fields are public because the split-out listener
 * classes of the platforms read them.
 */
public abstract class ASplash {
    public Activity activity;
    public ADSplashListener listener;
    public String target;
    public ViewGroup adContainer;
    public View skipContainer;
    public boolean isStretch;
    public boolean isReport;
}
