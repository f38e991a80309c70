/*
 * Holds, in two final fields set once, the ad type and adapter info that softPause and softResume
 * pass on.
 */
package com.ixtenix.ads.interfaces;

/**
 * The ad type and adapter of a soft pause or resume.
 */
public class O7AdInfo {

    public final O7AdType adType;
    public final O7AdapterInfo adapterInfo;

    public O7AdInfo(O7AdType adType, O7AdapterInfo adapterInfo) {
        this.adType = adType;
        this.adapterInfo = adapterInfo;
    }
}
