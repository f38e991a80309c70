/*
 * Has one constant, NONE; values are stored by name, so renaming it changes what is saved.
 */
package com.ixtenix.funnetworks.push;

/**
 * How far the grid ("dI"."dNs") turns notifications off; stored by name.
 */
public enum DisabledNotifications {
    NONE
}
