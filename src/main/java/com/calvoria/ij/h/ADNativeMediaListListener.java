/*
 * Hands the game a list of loaded native media ad data to lay out itself, or an error when the
 * load fails.
 */
package com.calvoria.ij.h;

import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

/** Native media ads handed to the game for its own list. */
public interface ADNativeMediaListListener {
    void onLoaded(List<NativeMediaADData> list);

    void onError(ADError error);
}
