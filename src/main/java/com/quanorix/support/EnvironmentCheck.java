/*
 * Probes for the class by name with Class.forName and returns false on a ClassNotFoundException
 * instead of throwing.
 */
package com.quanorix.support;

import android.content.Context;

/**
 * Tells whether this runtime can load the plugin: it must offer dalvik's DexClassLoader.
 */
public class EnvironmentCheck {
    public static boolean isSupported(Context context) {
        try {
            Class.forName("dalvik.system.DexClassLoader");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
