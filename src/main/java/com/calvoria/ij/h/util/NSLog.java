/*
 * Forwards debug, info and error messages straight to android.util.Log under the caller's tag,
 * with no filtering of its own.
 */
package com.calvoria.ij.h.util;

import android.util.Log;

/**
 * Log of the ad SDK.
 */
public final class NSLog {
    private NSLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
