/*
 * Delivers the result of a load. Each default method forwards to one user method: onSuccess to
 * onAdLoaded, onFail to onNoAd and onError to onAdError. Implementers override only the three user
 * methods.
 */
package com.ij.f.d.ad;

import java.util.List;

/**
 * Result of a FAD native load. The loader calls onSuccess/onFail/onError, its users implement
 * onAdLoaded/onNoAd/onAdError.
 */
public interface AdListener {
    void onNoAd(AdError2 error);

    void onAdLoaded(List<AdItem> list);

    void onAdError(AdError2 error);

    default void onSuccess(List<AdItem> list) {
        onAdLoaded(list);
    }

    default void onFail(AdError2 error) {
        onNoAd(error);
    }

    default void onError(AdError2 error) {
        onAdError(error);
    }
}
