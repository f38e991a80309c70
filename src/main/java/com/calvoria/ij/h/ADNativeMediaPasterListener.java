/*
 * Keeps ad events (load success, error, close) apart from playback events (start, stop, error,
 * completion), so a play error can arrive after the ad itself has loaded.
 */
package com.calvoria.ij.h;

/** Events of a video paster: the ad itself and the playing of its video. */
public interface ADNativeMediaPasterListener {
    void onSuccess();

    void onError(ADError error);

    void onClose();

    void onPlayStart();

    void onPlayStop();

    void onPlayError(ADError error);

    void onPlayComplete();
}
