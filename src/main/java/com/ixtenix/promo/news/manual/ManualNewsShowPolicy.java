/*
 * Each constant stores its text form, which toString returns, so ROLL_RIGHT prints as "roll-right"
 * and not as its name().
 */
package com.ixtenix.promo.news.manual;

/**
 * Which creative a manual news opens with: always the first (NONE) or the one after the last
 * shown (ROLL_RIGHT).
 */
public enum ManualNewsShowPolicy {
    NONE("none"),
    ROLL_RIGHT("roll-right");

    private final String name;

    ManualNewsShowPolicy(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
