/*
 * Returns a copy of the s2s template URL list from a config's ad section, casting the config to
 * the subclass that matches the ad type.
 */
package com.ixtenix.ads.utils.s2s;

import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.configuration.ClipConfig;
import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.Workaround;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Util class for s2s ads: returns the s2s template URLs of the config for the given ad type.</p>
 */
@Workaround
public class S2STemplateUrlsRetrieverWorkaround {

    /**
     * config must be the subclass matching type, or the cast throws ClassCastException; types
     * other than the three listed return null. The new ArrayList lets callers change the result
     * without touching the config's own list.
     */
    @SuppressWarnings("unchecked")
    public static List<String> getTemplateNames(BaseConfig config, O7AdType type) {

        List<String> templateUrls = null;

        switch (type) {

            case BANNER:
                templateUrls = new ArrayList<String>(((BannerConfig) config).ad.s2sTemplateURLs);
                break;

            case INTERSTITIAL:
                templateUrls = new ArrayList<String>(((InterstitialConfig) config).ad.s2sTemplateURLs);
                break;

            case REWARDED:
                templateUrls = new ArrayList<String>(((ClipConfig) config).ad.s2sTemplateURLs);
                break;

            default:
                break;
        }

        return templateUrls;
    }
}
