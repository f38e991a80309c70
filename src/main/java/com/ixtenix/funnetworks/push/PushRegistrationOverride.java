/*
 * Both methods may throw any exception, so callers have to handle the failure themselves.
 */
package com.ixtenix.funnetworks.push;

import android.app.Activity;

/**
 * Replaces the default push registration.
 */
public interface PushRegistrationOverride {
    void register(Activity activity) throws Exception;

    void unregister(Activity activity) throws Exception;
}
