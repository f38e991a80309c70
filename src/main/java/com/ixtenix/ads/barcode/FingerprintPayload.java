package com.ixtenix.ads.barcode;

/**
 * QA fingerprint data an adapter keeps from its last fetch; this build records none.
 */
public class FingerprintPayload {
}
