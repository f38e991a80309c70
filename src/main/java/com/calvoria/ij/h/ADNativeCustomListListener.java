/*
 * Receives the loaded native ad data as the ad library's NativeADDataRef, for the game to lay out
 * itself, or an error instead.
 */
package com.calvoria.ij.h;

import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.List;

/** Native ads handed to the game for its own list. */
public interface ADNativeCustomListListener {
    void onLoaded(List<NativeADDataRef> list);

    void onError(ADError error);
}
