/*
 * Four constants with no fields or behavior of their own.
 */
package com.ixtenix.funnetworks.util;

/**
 * How a link was opened: as a normal link or in one of the vendor's apps.
 */
public enum ActionOpenType {
    NORMAL,
    O7MSG,
    O7WARDROBE,
    O7TALKINGAPP
}
