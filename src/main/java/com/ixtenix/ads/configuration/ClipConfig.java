/*
 * Rewarded-clip settings with their video providers.
 */
package com.ixtenix.ads.configuration;

import java.util.ArrayList;
import java.util.List;

public class ClipConfig extends BaseConfig {
    public List<String> videoAdProviders = new ArrayList<>();
}
