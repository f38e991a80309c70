/*
 * Holds process-wide app settings as mutable static fields, plus a build type that may be set only
 * once. setO7BuildType maps a name to DEVEL, PROD or RELEASE; until it succeeds, getO7BuildType
 * returns -1 and getO7BuildTypeName returns "unknown". getSabretoothVersion removes the snapshot
 * suffix from the generated version name.
 */
package com.ixtenix.funnetworks;

import com.google.common.base.Preconditions;

public abstract class AppConfig {

    /**
     * Unlike the generated constant, this copy is not final, so it can be changed at runtime.
     */
    public static boolean DEBUG = BuildConfig.DEBUG;

    public static final int DEVEL = 0;
    public static final int PROD = 1;
    public static final int RELEASE = 2;

    private static final int UNKNOWN = -1;

    private static final String BUILD_TYPE_NAME_DEVEL = "devel";
    private static final String BUILD_TYPE_NAME_PROD = "prod";
    private static final String BUILD_TYPE_NAME_RELEASE = "release";
    private static final String BUILD_TYPE_NAME_UNKNOWN = "unknown";

    public static boolean isFreeVersion = true;

    public static String BUILD_VENDOR = "unknown";
    public static String REMOTE_CONFIG_ID = "";
    public static String STORE_GROUP = "googleplay";

    private static int O7_BUILD_TYPE = UNKNOWN;

    private static final String SABRETTOTH_VERSION_NAME = BuildConfig.VERSION_NAME;

    public static String getStoreGroup() {
        return STORE_GROUP;
    }

    public static String getRemoteConfigId() {
        return REMOTE_CONFIG_ID;
    }

    public static int getO7BuildType() {
        return O7_BUILD_TYPE;
    }

    public static String getO7BuildTypeName() {
        String o7BuildTypeName;
        // Any value other than 0, 1 or 2, including the initial -1, maps to "unknown".
        switch (O7_BUILD_TYPE) {
            case DEVEL:
                o7BuildTypeName = BUILD_TYPE_NAME_DEVEL;
                break;
            case PROD:
                o7BuildTypeName = BUILD_TYPE_NAME_PROD;
                break;
            case RELEASE:
                o7BuildTypeName = BUILD_TYPE_NAME_RELEASE;
                break;
            default:
                o7BuildTypeName = BUILD_TYPE_NAME_UNKNOWN;
                break;
        }

        return o7BuildTypeName;
    }

    public static void setO7BuildType(String o7BuildTypeName) {
        // A second call throws IllegalArgumentException even with the same name. The accepted
        // input "debug" maps to DEVEL, whose reported name is "devel", so names do not round-trip.
        // Passing "devel" or any other unlisted string throws RuntimeException and leaves the type
        // unset, so a later call can still succeed.
        Preconditions.checkArgument(O7_BUILD_TYPE == UNKNOWN, "O7_BUILD_TYPE was already set to " + getO7BuildTypeName());
        if (o7BuildTypeName.equals("debug")) {
            O7_BUILD_TYPE = DEVEL;
        } else if (o7BuildTypeName.equals(BUILD_TYPE_NAME_PROD)) {
            O7_BUILD_TYPE = PROD;
        } else if (o7BuildTypeName.equals(BUILD_TYPE_NAME_RELEASE)) {
            O7_BUILD_TYPE = RELEASE;
        } else {
            throw new RuntimeException("Unrecognized build type: " + o7BuildTypeName);
        }
    }
    
    public static String getSabretoothVersion() {
        // Removes every occurrence of the suffix; for example, "1.2-SNAPSHOT" becomes "1.2", and a
        // name without it is returned unchanged.
        return SABRETTOTH_VERSION_NAME.replace("-SNAPSHOT", "");
    }
}
