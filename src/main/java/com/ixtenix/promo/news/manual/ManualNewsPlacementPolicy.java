/*
 * Each constant stores a lowercase text form that toString returns in place of the enum's constant
 * name.
 */
package com.ixtenix.promo.news.manual;

/**
 * Game placements where manual news may be opened.
 */
public enum ManualNewsPlacementPolicy {
    DEFAULT("default"),
    PAUSE("pause"),
    END("end");

    private final String name;

    ManualNewsPlacementPolicy(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
