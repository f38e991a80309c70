/*
 * Plain holder of two public fields, with no checks or logic of its own.
 */
package com.calvoria.ij.h.util;

import com.calvoria.ij.h.ADRewardListener;
import com.qq.e.ads.nativ.NativeMediaADData;

/** Hands a native video reward ad and its listener to the screen that plays it (AdVideoActivity). */
public final class RewardNativeWrap {
    public NativeMediaADData adData;
    public ADRewardListener listener;
}
