/*
 * Maps the age-gate answer between enum and stored integer: getValue gives the number to store,
 * and getAgeGateStateByValue turns a stored number back into a state.
 */
package com.ixtenix.funnetworks.agegate;

/**
 * The user's answer to the age gate, stored as its value in prefs "com.ixtenix.agegate"
 * ("ageGateResponse"). The first four values are those of AdManager's age-gate constants.
 */
public enum AgeGateState {
    AGE_GATE_NEVER_USED(0),
    AGE_GATE_PASSED(1),
    AGE_GATE_FAILED(2),
    AGE_GATE_CANCELLED(3),
    AGE_GATE_FORCE_SHOW(4),
    AGE_GATE_GRID_LIMIT_PENDING(5);

    private final int value;

    AgeGateState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The state stored under the value; an unknown value counts as never used. */
    public static AgeGateState getAgeGateStateByValue(int value) {
        // Linear scan over the six states: a stored 4 gives AGE_GATE_FORCE_SHOW, while a stored 9
        // matches nothing and falls through to AGE_GATE_NEVER_USED.
        for (AgeGateState s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        return AGE_GATE_NEVER_USED;
    }
}
