/*
 * Holds the activity, listener, target and flags of one reward video; subclasses load it,
 * optionally showing at once, and report when it expires.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;

import java.util.Date;

/**
 * Base of the reward videos of each platform.
 */
public abstract class AReward implements ADShow.ADReward {
    public Activity activity;
    public ADRewardListener listener;
    public String target;
    public boolean autoShow;
    public boolean isReport;

    /**
     * Returned as a Date, so callers compare it with the current time themselves.
     */
    public abstract Date getExpireTimestamp();

    public abstract void loadAd(boolean autoShow);
}
