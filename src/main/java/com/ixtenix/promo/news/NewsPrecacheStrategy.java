/*
 * Each constant carries the dashed lower-case string that toString returns, e.g. FIRST_THEN_ALL
 * gives "first-then-all".
 */
package com.ixtenix.promo.news;

/**
 * Which creatives are prepared before the news is ready, and which on open.
 */
public enum NewsPrecacheStrategy {
    NONE("none"),
    FIRST("first"),
    ALL("all"),
    FIRST_THEN_ALL("first-then-all"),
    FIRST_THEN_OPEN("first-then-open"),
    ALL_ON_OPEN("all-on-open");

    private final String name;

    NewsPrecacheStrategy(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
