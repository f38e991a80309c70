/*
 * Keeps a context, listener and video flag; loadAd takes the count, and destory, spelled as it
 * stands, is the cleanup each subclass supplies.
 */
package com.calvoria.ij.h.ao;

import android.content.Context;

import com.calvoria.ij.h.ADNativeExpressListListener;

/** Base of the native express ad views handed to the game's own list. */
public abstract class ANativeExpressList {
    public Context context;
    public ADNativeExpressListListener listener;
    public boolean isVideo;

    public abstract void loadAd(int loadCount);

    public abstract void destory();
}
