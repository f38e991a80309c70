/*
 * Finds an ad type's config in three steps. It tries the periodic ad list first, then the stored
 * grid response, then a fresh instance with its defaults.
 */
package com.ixtenix.ads.configuration;

import android.content.Context;

import com.ixtenix.ads.utils.Util;
import com.ixtenix.funnetworks.util.Logger;

/**
 * Reads an ad type's settings from the newest of the periodic ad list and the grid response.
 */
public class ConfigurationParser {

    private static final String TAG = Logger.createTag(ConfigurationParser.class);

    private final Context mContext;

    public ConfigurationParser(Context context) {
        // The application context is kept, so the parser does not hold an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Never null: without stored data the defaults of the config class are returned.
     */
    public <T extends BaseConfig> T getConfig(Class<T> configClass) {
        T config = Util.usePeriodicAdsOverGridAds(mContext, configClass);
        try {
            if (config == null) {
                // The stored grid answer under "jsonResponse" is read only when the periodic list
                // has nothing.
                config = com.ixtenix.funnetworks.util.Util.JSONToObj(mContext, "jsonResponse", configClass);
            }
        } catch (Exception e) {
            // A grid read error is only logged. Control falls through to the default instance.
            Logger.error(TAG, "Unable to read %s from the grid", configClass.getSimpleName(), e);
        }
        if (config == null) {
            try {
                // The config class needs a public no-argument constructor. Without one, the
                // failure is thrown as IllegalStateException. With nothing stored, e.g.
                // NativeAdsConfig comes back with an empty provider list.
                config = configClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return config;
    }
}
