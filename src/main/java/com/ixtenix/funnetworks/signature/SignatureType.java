/*
 * Constant names double as keys into the signature magic table, so renaming one changes its
 * lookup.
 */
package com.ixtenix.funnetworks.signature;

/**
 * The requests that carry a signature; each has its own magic in assets/signature.json.
 */
public enum SignatureType {
    PLAYER_ID,
    EVENT,
    EXCEPTION,
    PUSH_NOTIFICATION
}
