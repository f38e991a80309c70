/*
 * Banner settings with the providers in priority order.
 */
package com.ixtenix.ads.configuration;

import java.util.ArrayList;
import java.util.List;

public class BannerConfig extends BaseConfig {
    public List<String> adProviderPriority = new ArrayList<>();
}
