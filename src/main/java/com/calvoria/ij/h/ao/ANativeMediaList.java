/*
 * Only an activity and listener; loadAd takes how many ads to fetch, and the game lays them out.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.h.ADNativeMediaListListener;

/** Base of the native media ads handed to the game's own list. */
public abstract class ANativeMediaList {
    public Activity activity;
    public ADNativeMediaListListener listener;

    public abstract void loadAd(int loadCount);
}
