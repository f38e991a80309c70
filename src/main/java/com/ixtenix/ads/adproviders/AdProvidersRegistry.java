/*
 * Keeps, for each supported ad type, a map from provider name to adapter, owns an O7AdInfo, and
 * forwards activity resume and pause to every adapter whose setup has finished.
 */
package com.ixtenix.ads.adproviders;

import android.app.Activity;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.O7AdInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class AdProvidersRegistry {
    /**
     * The outer map is filled only in the constructor with five fixed ad types; getAdProvidersMap
     * returns null for any other type.
     */
    private final Map<O7AdType, Map<String, BaseAdapter>> mAdProvidersRegistry = new HashMap<O7AdType, Map<String, BaseAdapter>>();

    private O7AdInfo o7AdInfo;

    public AdProvidersRegistry() {
        o7AdInfo = new O7AdInfo(HandlerFactory.createHandler(O7AdInfo.class));

        // Keys compare case-insensitively, so "Foo" and "foo" name the same adapter, and the
        // concurrent map lets onResume and onPause iterate while entries are added without a
        // ConcurrentModificationException.
        mAdProvidersRegistry.put(O7AdType.INTERSTITIAL, new ConcurrentSkipListMap<String, BaseAdapter>(String.CASE_INSENSITIVE_ORDER));
        mAdProvidersRegistry.put(O7AdType.REWARDED, new ConcurrentSkipListMap<String, BaseAdapter>(String.CASE_INSENSITIVE_ORDER));
        mAdProvidersRegistry.put(O7AdType.BANNER, new ConcurrentSkipListMap<String, BaseAdapter>(String.CASE_INSENSITIVE_ORDER));
        mAdProvidersRegistry.put(O7AdType.NATIVE_AD, new ConcurrentSkipListMap<String, BaseAdapter>(String.CASE_INSENSITIVE_ORDER));
        mAdProvidersRegistry.put(O7AdType.GAME_AD_INLINE_BANNER, new ConcurrentSkipListMap<String, BaseAdapter>(String.CASE_INSENSITIVE_ORDER));
    }


    /**
     * Returns the live inner map, so adapters are registered by putting them straight into it.
     */
    public Map<String, BaseAdapter> getAdProvidersMap(O7AdType adType) {
        return mAdProvidersRegistry.get(adType);
    }

    public O7AdInfo getO7AdInfo() {
        return o7AdInfo;
    }

    public void onResume(Activity activity) {
        // Ad info is refreshed before any adapter resumes.
        o7AdInfo.refreshO7AdsInfo(activity.getApplicationContext());

        for (Map<String, BaseAdapter> adaptersMap : mAdProvidersRegistry.values()) {
            for (BaseAdapter baseAdapter : adaptersMap.values()) {
                // Adapters that are registered but not yet set up are skipped.
                if (baseAdapter.isSetupDone()) {
                    baseAdapter.onResume(activity);
                }
            }
        }
    }

    public void onPause(Activity activity) {
        for (Map<String, BaseAdapter> adaptersMap : mAdProvidersRegistry.values()) {
            for (BaseAdapter baseAdapter : adaptersMap.values()) {
                if (baseAdapter.isSetupDone()) {
                    baseAdapter.onPause(activity);
                }
            }
        }
    }


}
