/*
 * Success and error of a native custom ad; on close, the index and the container view of the ad
 * that closed.
 */
package com.calvoria.ij.h;

import android.view.ViewGroup;

/** Events of a native custom ad; onClose names the ad closed and its view. */
public interface ADNativeCustomListener {
    void onSuccess();

    void onError(ADError error);

    void onClose(int index, ViewGroup view);
}
