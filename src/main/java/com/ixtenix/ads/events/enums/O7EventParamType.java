/*
 * Keys for event params; the key is the lowercase text, not the constant's name.
 */
package com.ixtenix.ads.events.enums;

/**
 * toString gives the key EventTracker reads ("p1".."p5", "data"); P3 and P4 carry numbers.
 */
public enum O7EventParamType {
    P1("p1"),
    P2("p2"),
    P3("p3"),
    P4("p4"),
    P5("p5"),
    DATA("data");

    private final String mKey;

    O7EventParamType(String key) {
        mKey = key;
    }

    @Override
    public String toString() {
        // P1 gives "p1" here, while name() gives "P1".
        return mKey;
    }
}
