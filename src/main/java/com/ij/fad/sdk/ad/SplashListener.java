/*
 * Adapts the base splash events to the user-facing names. Each default method forwards one base
 * event to its user method.
 */
package com.ij.fad.sdk.ad;

import com.ij.f.d.ad.AdError2;

/**
 * The FAD splash events under the names its users implement: loaded is ready, shown, clicked,
 * count down over (or skipped) is dismissed, an error is no ad.
 */
public interface SplashListener extends com.ij.f.d.ad.SplashListener {
    void onAdShow();

    void onAdReady();

    void onAdClicked();

    void onAdDismissed();

    void onNoAd(AdError2 error);

    /**
     * No base event forwards here, so it is called only directly.
     */
    void onAdClosed();

    default void onSuccess() {
        onAdReady();
    }

    default void onShow() {
        onAdShow();
    }

    default void onClick() {
        onAdClicked();
    }

    default void onTimeOver() {
        onAdDismissed();
    }

    /**
     * Any splash error, whatever its code, is reported as no ad.
     */
    default void onError(AdError2 error) {
        onNoAd(error);
    }
}
