/*
 * Immutable pair of top and left safe-area insets, created by DisplayObstructionsHelper from the
 * cutout.
 */
package com.ixtenix.funnetworks.ui.obstructions;

/**
 * Safe-area insets (px) of the display's obstructions (cutout, notch).
 */
public class DisplayObstructionsInfo {

    private final int safeAreaTop;
    private final int safeAreaLeft;

    public DisplayObstructionsInfo(int safeAreaTop, int safeAreaLeft) {
        this.safeAreaTop = safeAreaTop;
        this.safeAreaLeft = safeAreaLeft;
    }

    public int getSafeAreaTop() {
        return safeAreaTop;
    }

    public int getSafeAreaLeft() {
        return safeAreaLeft;
    }

    /**
     * Zero on both sides means no cutout: (0, 0) gives false, while (80, 0) gives true.
     */
    public boolean hasObstructions() {
        return safeAreaTop > 0 || safeAreaLeft > 0;
    }
}
