/*
 * Single-method hook that callers implement to fill in an intent's extras or flags.
 */
package com.ixtenix.funnetworks.util;

import android.content.Intent;

/**
 * Adds the caller's properties to an intent before it is started.
 */
public interface IntentCallback {
    void setProperties(Intent intent);
}
