/*
 * Interstitial settings with their provider list and transitions.
 */
package com.ixtenix.ads.configuration;

import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.ArrayList;
import java.util.List;

public class InterstitialConfig extends BaseConfig {

    /**
     * A screen change on which an automatic interstitial may show.
     */
    public static class ISTs implements NonObfuscatable {
        public String from;
        public String to;
    }

    /**
     * Full-page ad providers from the grid.
     */
    public List<String> fullPageAdProviders = new ArrayList<>();
}
