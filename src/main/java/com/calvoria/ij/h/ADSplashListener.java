/*
 * Events a splash ad reports to the game, from load to dismissal.
 */
package com.calvoria.ij.h;

/**
 * Callbacks of a splash ad.
 */
public interface ADSplashListener {
    void onSuccess();

    void onError(ADError error);

    void onDismissed();

    void onTick(long millisUntilFinished);

    void onClicked();
}
