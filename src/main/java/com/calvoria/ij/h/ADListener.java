/*
 * For interstitials, the front passes onError on only after each platform in turn has failed.
 */
package com.calvoria.ij.h;

/**
 * Callbacks of a banner or an interstitial.
 */
public interface ADListener {
    void onSuccess();

    void onError(ADError error);

    void onClose();
}
