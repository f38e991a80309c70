/*
 * Reads the consolidation lazy-init flag from a config's grid extension, taking it through the
 * BannerConfig type when the config is a banner config.
 */
package com.ixtenix.ads.managers;

import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.utils.Workaround;

@Workaround
public class AdapterLazyInitRetrieverWorkaround {

    public static <T extends BaseConfig> boolean getCorrectLazyInitBooleanValueFromGrid(T config) {
        boolean consolidationLazyInitNativeAds = config.ext.gE.adLibConsolidationLazyInitEnabled;

        // The cast matters because Java resolves field access by static type, so a
        // BannerConfig-declared ext would otherwise be hidden behind BaseConfig's.
        if (config instanceof BannerConfig) {
            consolidationLazyInitNativeAds = ((BannerConfig)config).ext.gE.adLibConsolidationLazyInitEnabled;
        }

        return consolidationLazyInitNativeAds;
    }
}
