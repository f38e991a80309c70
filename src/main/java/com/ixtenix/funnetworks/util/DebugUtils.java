/*
 * Holds one fixed debug switch that callers query instead of reading a setting.
 */
package com.ixtenix.funnetworks.util;

/**
 * Debug switches of the SDK.
 */
public class DebugUtils {

    /** True when the SDK is to talk to the development backend; this build always uses production. */
    public static boolean useDevelBeConfiguration() {
        return false;
    }
}
