/*
 * Hands the game loaded express ad views as plain Views to place in its own list. onClosed gives
 * back the express view that closed, and onError comes in place of a load.
 */
package com.calvoria.ij.h;

import android.view.View;

import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.List;

/** Native express ad views handed to the game for its own list. */
public interface ADNativeExpressListListener {
    void onLoaded(List<View> list);

    void onClosed(NativeExpressADView view);

    void onError(ADError error);
}
