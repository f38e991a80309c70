/*
 * Play-button styles that a creative can name, mapped between JSON strings and constants in both
 * directions; parsing ignores case and never fails.
 */
package com.ixtenix.promo.news;

/**
 * Style of the play button on a news creative; the JSON name is the lower-case name with dashes
 * (e.g. "blue-white", "no-button").
 */
public enum NewsButtonType {
    SKY, BLUE, BLUE_WHITE, BLUE_GRADIENT, BLUE_RED, DEEP_BLUE, DARK_BLUE, NAVY_BLUE, PINK, PINK_WHITE,
    LILA, VIOLET, VIOLET_WHITE, RED, LIGHT_RED, BORDEAUX, WINE, YELLOW, GOLD, WHITE, WHITE_RED,
    WHITE_BLACK, GREY, ORANGE, GREEN, TOM_GREEN, BLACK, NO_BUTTON;

    /**
     * Returned by fromString for any name that matches no constant, including null.
     */
    public static final NewsButtonType DEFAULT = LILA;

    /**
     * @return the type with the given JSON name, or {@link #DEFAULT} for an unknown or missing one
     */
    public static NewsButtonType fromString(String name) {
        for (NewsButtonType type : values()) {
            // equalsIgnoreCase with a null name is false, so null falls through to DEFAULT;
            // "Blue_White" does not match either, because underscores are not converted.
            if (type.toString().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return DEFAULT;
    }

    @Override
    public String toString() {
        // Locale.US keeps the lower-casing stable under other device locales; e.g. NAVY_BLUE gives
        // "navy-blue".
        return name().toLowerCase(java.util.Locale.US).replace('_', '-');
    }
}
