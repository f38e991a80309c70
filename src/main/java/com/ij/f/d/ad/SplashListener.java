/*
 * Splash events without arguments, apart from the error.
 */
package com.ij.f.d.ad;

/**
 * Events of a FAD splash as FADSplashProxy fires them.
 */
public interface SplashListener {
    void onSuccess();

    void onShow();

    void onClick();

    void onTimeOver();

    void onError(AdError2 error);
}
