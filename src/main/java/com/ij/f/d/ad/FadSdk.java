/*
 * Keeps the SDK context, config and instance in static fields shared by the whole process. init
 * replaces all three and writes the config's JSON into the default shared preferences under a
 * fixed key. getConfig returns the config held in memory. When that config is null while a context
 * is set, for example after init was called with a null config, getConfig rebuilds it from the
 * stored JSON.
 */
package com.ij.f.d.ad;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ij.fad.support.AdLog;

public final class FadSdk {
    public static Context context;
    public static FadConfig config;
    public static FadSdk instance;

    public static synchronized FadSdk getInstance() {
        if(instance == null) {
            instance = new FadSdk();
        }

        return instance;
    }

    public static void init(Context context, FadConfig config) {
        FadSdk.context = context;
        instance = new FadSdk();
        FadSdk.config = config;
        if(FadSdk.context != null && FadSdk.config != null) {
            // commit writes synchronously, so the JSON is stored before init returns.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(getConfigKey(), FadSdk.config.toString()).commit();
        }

        // A null config logs as well, not only a debug one.
        if(FadSdk.config == null || FadSdk.config.debug) {
            Log.d("FADSDK", "fad init ok");
        }

    }

    private static String getConfigKey() {
        return "fad_c_g_1";
    }

    public final synchronized FadConfig getConfig() {
        // restores the config saved by init() when it is not in memory
        if(instance != null && context != null && config == null) {
            String configJson = PreferenceManager.getDefaultSharedPreferences(context).getString(getConfigKey(), (String)null);
            if(configJson != null) {
                new FadConfig.FadConfigBuilder(context);
                // fromJson gives null for unreadable JSON, so config stays null and the next call
                // reads the preference again.
                config = FadConfig.FadConfigBuilder.fromJson(configJson);
                AdLog.log("FADSDK", "init fad config ok");
            }
        }

        return config;
    }
}
