/*
 * Three anchors with case-insensitive parsing that never throws; the caller picks the fallback,
 * which may itself be null.
 */
package com.ixtenix.promo.news.creative;

/**
 * Where an image of a creative is anchored; the JSON name is the lower-case name.
 */
public enum PromoCreativeImagePosition {
    TOP, CENTER, BOTTOM;

    /**
     * @return the position with the given JSON name, or the default one for an unknown or missing
     * name
     */
    public static PromoCreativeImagePosition fromString(String name, PromoCreativeImagePosition defaultPosition) {
        for (PromoCreativeImagePosition position : values()) {
            // A null name never matches, so missing JSON yields the default; e.g. "Bottom" gives
            // BOTTOM.
            if (position.toString().equalsIgnoreCase(name)) {
                return position;
            }
        }
        return defaultPosition;
    }

    @Override
    public String toString() {
        // Locale.US keeps "top", "center" and "bottom" the same under any device locale.
        return name().toLowerCase(java.util.Locale.US);
    }
}
