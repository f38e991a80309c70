/*
 * Inline-banner settings with their provider list.
 */
package com.ixtenix.ads.configuration;

import java.util.ArrayList;
import java.util.List;

public class InlineBannerConfig extends BaseConfig {
    public List<String> inlineBannerAdProviderList = new ArrayList<>();
}
