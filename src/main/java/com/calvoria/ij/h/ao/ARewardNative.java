/*
 * Same state as AReward apart from autoShow, and without a loadAd method; subclasses report only
 * an expiry Date.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;

import java.util.Date;

/** Base of the reward videos that fall back to a native video. */
public abstract class ARewardNative implements ADShow.ADReward {
    public Activity activity;
    public ADRewardListener listener;
    public String target;
    public boolean isReport;

    public abstract Date getExpireTimestamp();
}
