/*
 * Entry point for registering again: forwards to PushHandler.register when the caller forces it or
 * the stored opt-in says yes, and does nothing otherwise.
 */
package com.ixtenix.funnetworks.push;

import android.app.Activity;

/**
 * Push registration kept up to date across app updates.
 */
public class PushNotifications {

    /** Registers again (new app version, new token) when the user is opted in, or when forced. */
    public static void reRegister(Activity activity, boolean force) {
        if (force || PushHandler.isUserOptedInPushNotifications(activity)) {
            PushHandler.register(activity);
        }
    }
}
