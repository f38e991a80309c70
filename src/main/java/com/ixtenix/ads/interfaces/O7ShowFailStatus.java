/*
 * Two reasons a show can fail, each mapped to a fixed lowercase string that toString returns
 * instead of the constant name.
 */
package com.ixtenix.ads.interfaces;

/**
 * toString gives the wire value.
 */
public enum O7ShowFailStatus {
    OTHER("other"),
    TIMEOUT("timeout");

    private final String mValue;

    O7ShowFailStatus(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
