/*
 * Reasons an adapter is passed over in a waterfall; PASSED means it was not skipped.
 */
package com.ixtenix.ads.selectors;

/**
 * Why the waterfall skipped an adapter; toString gives the value sent in the skipped event's P5.
 */
public enum AdapterSkipReason {
    /**
     * getSkipReason returns PASSED, AGE_GATE_FAILED, GRID_PARAMS_MISSING and ADAPTER_REFUSED
     * itself, and passes on whatever the age gate info's IBA check gives.
     */
    PASSED("passed"),
    AGE_GATE_FAILED("age-gate-failed"),
    AGE_GATE_FAILED_IN_OTHER_APPS("age-gate-failed-other-apps"),
    CONSENT_FAILED("consent-failed"),
    IBA_OPT_OUT_SETTINGS("iba-opt-out-settings"),
    IBA_OPT_OUT_PHONE("iba-opt-out-phone"),
    GRID_PARAMS_MISSING("grid-params-missing"),
    ADAPTER_REFUSED("adapter-refused");

    private final String mValue;

    AdapterSkipReason(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
