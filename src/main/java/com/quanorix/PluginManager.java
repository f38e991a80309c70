/*
 * Lazily created singleton that holds one Plugin wrapping a DexClassLoader once initialize has
 * run. getPlugin hands the Plugin out only under the fixed plugin name.
 */
package com.quanorix;

import android.content.Context;

import com.quanorix.internal.Plugin;
import com.quanorix.support.Constants;

import dalvik.system.DexClassLoader;

/**
 * Knows the plugins of the app. The plugin ships inside the app, so its DexClassLoader holds no
 * dex of its own and finds the plugin's classes through its parent, the app's class loader.
 */
public class PluginManager {
    private static PluginManager sInstance;
    private final Context mContext;
    private Plugin mPlugin;

    private PluginManager(Context context) {
        mContext = context;
    }

    public static synchronized PluginManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void initialize() {
        if (mPlugin == null) {
            // Later calls keep the first loader, so calling initialize more than once has no
            // further effect.
            mPlugin = new Plugin(new DexClassLoader("", null, null, mContext.getClassLoader()));
        }
    }

    /**
     * Returns null for an unknown name or before initialize.
     */
    public synchronized Plugin getPlugin(String name) {
        // Both methods hold the same lock, so a caller sees the Plugin once initialize has
        // returned on any thread.
        return Constants.PLUGIN_NAME.equals(name) ? mPlugin : null;
    }
}
