/*
 * Native-ad settings with their provider list.
 */
package com.ixtenix.ads.configuration;

import java.util.ArrayList;
import java.util.List;

public class NativeAdsConfig extends BaseConfig {
    public List<String> nativeAdProviders = new ArrayList<>();
}
