package com.ixtenix.ads.utils;

/**
 * Told when the advertising id info is refreshed.
 */
public interface O7AdInfoUpdatedCallback {
}
