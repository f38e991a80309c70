/*
 * Holds, as plain objects, the grid settings that every ad type shares. The field names match the
 * grid's keys, so missing keys keep the initial values.
 */
package com.ixtenix.ads.configuration;

import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad settings every ad type reads from the grid ("ad" and "ext"); each subclass adds its
 * provider list. Missing keys keep the defaults below.
 */
public abstract class BaseConfig implements NonObfuscatable {

    public static class Ad implements NonObfuscatable {
        /**
         * Milliseconds, unlike the two load limits below, which are in seconds.
         */
        public long connectionEstablishedTimeoutMilliseconds = 10000;
        public List<String> s2sTemplateURLs = new ArrayList<>();
        public int bannerLoadTimeSecond = 10;
        public int rewardedClipLoadTimeoutSeconds = 30;
        /**
         * It has no default, so it stays null unless the grid supplies it, and readers must check.
         */
        public AC aC;
    }

    /**
     * Settings of the automatic interstitials.
     */
    public static class AC implements NonObfuscatable {
        public int interstitialInitialSilenceTime;
        public int interstitialInitialSilenceSessions;
        public InterstitialConfig.ISTs[] transitions;
        public String[] interstitialPreloadTimeouts;
        public String[] interstitialTimeouts;
    }

    public static class Ext implements NonObfuscatable {
        /**
         * Created up front, so gE is not null unless the grid sets it to null.
         */
        public GE gE = new GE();
    }

    public static class GE implements NonObfuscatable {
        public boolean adLibConsolidationLazyInitEnabled;
    }

    public Ad ad = new Ad();
    public Ext ext = new Ext();
}
