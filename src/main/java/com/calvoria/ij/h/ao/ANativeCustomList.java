/*
 * Keeps no container or placement, since the game lays out its own list; loadAd takes how many ads
 * to fetch.
 */
package com.calvoria.ij.h.ao;

import android.content.Context;

import com.calvoria.ij.h.ADNativeCustomListListener;

/** Base of the native ads handed to the game's own list. */
public abstract class ANativeCustomList {
    public Context context;
    public ADNativeCustomListListener listener;

    public abstract void loadAd(int count);
}
