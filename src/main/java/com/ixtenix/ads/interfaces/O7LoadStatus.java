/*
 * Enumerates ad load outcomes; banner outcomes have separate constants.
 */
package com.ixtenix.ads.interfaces;

public enum O7LoadStatus {

    OK("ok"),
    NO_FILL("no-fill"),
    TIMEOUT("timeout"),
    OTHER("other"),
    ERROR("error"),
    BANNER_NO_FILL("fail-nofill"),
    BANNER_TIMEOUT("fail-timeout"),
    BANNER_OTHER("fail-other");

    private final String mValue;

    O7LoadStatus(String value) {
        this.mValue = value;
    }

    /**
     * Returns the stored label rather than the constant name, so NO_FILL prints as no-fill.
     */
    @Override
    public String toString() {
        return mValue;
    }
}
