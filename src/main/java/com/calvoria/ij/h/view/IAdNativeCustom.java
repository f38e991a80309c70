/*
 * Native ad cards implement this. The host binds the ad's video with bindMediaView, then pauses it
 * with playStop and continues it with playResume.
 */
package com.calvoria.ij.h.view;

import com.qq.e.ads.nativ.NativeMediaADData;

/** A native ad card that can play the ad's video in place of its picture. */
public interface IAdNativeCustom {
    void bindMediaView(NativeMediaADData data, boolean autoPlay, boolean volumeOn, boolean useDefaultController);

    void playResume();

    void playStop();
}
