/*
 * Static helpers for reading the advertising id; isLimitAdTrackingEnabled derives its flag from
 * the info object.
 */
package com.ixtenix.funnetworks.ads;

/**
 * Access to the device's advertising id. The id comes from Google Play services, which this build
 * does not carry: no id is known and ad tracking is not limited.
 */
public class AdvertisingIdUtils {

    /** null while no advertising id is known. */
    public static AdvertisingIdInfo getAdvertisingIdInfo() {
        return null;
    }

    public static boolean isLimitAdTrackingEnabled() {
        AdvertisingIdInfo info = getAdvertisingIdInfo();
        // A null info yields false rather than throwing; with getAdvertisingIdInfo as written,
        // false is always the result.
        return info != null && info.isLimitAdTrackingEnabled();
    }
}
