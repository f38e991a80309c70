/*
 * Two placements only, top and bottom, with nothing in between.
 */
package com.calvoria.ij.h;

/**
 * Edge of the window a banner that builds its own container is pinned to.
 */
public enum BannerPosition {
    TOP, BOTTOM
}
