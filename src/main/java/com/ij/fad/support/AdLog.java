/*
 * Writes FAD logs at debug level to the Android log.
 */
package com.ij.fad.support;

import android.util.Log;

public final class AdLog {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
