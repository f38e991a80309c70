/*
 * Enumerates ad formats, each paired with a fixed integer fingerprint type.
 */
package com.ixtenix.ads.interfaces;

public enum O7AdType {
    BANNER(0),
    INTERSTITIAL(1),
    REWARDED(2),
    /**
     * The fingerprint values skip 3, so they differ from ordinal positions.
     */
    NATIVE_AD(4),
    GAME_AD_INLINE_BANNER(5);

    private final int mFingerprintType;

    O7AdType(int fingerprintType) {
        mFingerprintType = fingerprintType;
    }

    public int getFingerprintType() {
        return mFingerprintType;
    }
}
