/*
 * Immutable pair of an advertising id and its limit-ad-tracking flag, the type returned by
 * AdvertisingIdUtils.getAdvertisingIdInfo; both fields are fixed at construction.
 */
package com.ixtenix.funnetworks.ads;

/**
 * The device's advertising id and its limit-ad-tracking flag.
 */
public class AdvertisingIdInfo {
    private final String id;
    private final boolean limitAdTrackingEnabled;

    public AdvertisingIdInfo(String id, boolean limitAdTrackingEnabled) {
        this.id = id;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public String getId() {
        return id;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }
}
