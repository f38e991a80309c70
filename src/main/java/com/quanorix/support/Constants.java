/*
 * String names used with reflection and the plugin lookup key checked by PluginManager; a typo
 * here fails only at run time, not at compile time.
 */
package com.quanorix.support;

/**
 * Names by which LoadClass finds the plugin and calls into it.
 */
public class Constants {
    public static final String PLUGIN_NAME = "evlato_sdk";
    public static final String CLASS_LOADER_CLASS = "java.lang.ClassLoader";
    public static final String LOAD_CLASS_METHOD = "loadClass";
    public static final String TRACK_CLASS_NAME = "com.evlato.sdk.Track";
    public static final String TRACK_GA_CLASS_NAME = "com.evlato.sdk.TrackGA";
    public static final String INIT_METHOD = "init";
}
