package com.evlato.sdk.utils;

/**
 * Stand-in for the outside plugin's log switch, which LoadClass.setDebuggable calls by name.
 */
public class LogUtils {
    public static boolean sDebuggable = false;

    public static void setDebuggable(boolean debuggable) {
        sDebuggable = debuggable;
    }
}
