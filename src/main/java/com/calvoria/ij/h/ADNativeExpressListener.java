/*
 * Success, error and close of one native express ad; close names the express view that closed.
 */
package com.calvoria.ij.h;

import com.qq.e.ads.nativ.NativeExpressADView;

/** Events of a native express ad. */
public interface ADNativeExpressListener {
    void onSuccess();

    void onError(ADError error);

    void onClose(NativeExpressADView view);
}
