/*
 * Maps the gender-gate answer between enum and stored integer, the same way AgeGateState does for
 * the age gate.
 */
package com.ixtenix.funnetworks.agegate;

/**
 * The user's answer to the gender gate, stored as its value ("ageGateGender"); a value below zero
 * means no answer.
 */
public enum GenderGateState {
    GENDER_GATE_UNDEFINED(-1),
    GENDER_GATE_OTHER(0),
    GENDER_GATE_MALE(1),
    GENDER_GATE_FEMALE(2);

    private final int value;

    GenderGateState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static GenderGateState getGenderGateStateByValue(int value) {
        // Any value without a state, such as 3 or -5, becomes GENDER_GATE_UNDEFINED, the same
        // state a stored -1 gives.
        for (GenderGateState s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        return GENDER_GATE_UNDEFINED;
    }
}
