/*
 * Tags each row of a mixed list as game data or an ad.
 */
package com.calvoria.ij.h.util;

/** Row kinds of the lists that mix the game's rows with ads. */
public enum ListContentType {
    TYPE_DATA, TYPE_AD
}
