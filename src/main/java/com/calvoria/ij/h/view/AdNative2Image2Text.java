/*
 * Adds nothing to its parent; it is the same card, kept as its own type.
 */
package com.calvoria.ij.h.view;

import android.content.Context;

/**
 * Card of a native interstitial with one big image (or its video in mediaView).
 */
public class AdNative2Image2Text extends AdNative1Image2Text {
    public AdNative2Image2Text(Context context) {
        super(context);
    }
}
