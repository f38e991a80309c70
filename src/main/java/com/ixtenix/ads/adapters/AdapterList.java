/*
 * Supplies the adapter set that callers pass to O7Ads.registerProviders, with one banner,
 * interstitial, video, native and inline adapter each, all built on the given context.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.HashSet;
import java.util.Set;

import standin.ads.StandInBannerAdapter;
import standin.ads.StandInInlineAdapter;
import standin.ads.StandInInterstitialAdapter;
import standin.ads.StandInNativeAdapter;
import standin.ads.StandInVideoAdapter;

public final class AdapterList {

    /**
     * A fresh set of this build's adapters (the stand-in networks that the grid names) on each call.
     */
    public static Set<BaseAdapter> getAdapters(Context context) {

        // registerProviders files these by each adapter's getAdType and getName, and because every
        // call builds new instances, calling it twice gives different objects.
        Set<BaseAdapter> registeredProviders = new HashSet<>();
        registeredProviders.add(new StandInBannerAdapter(context));
        registeredProviders.add(new StandInInterstitialAdapter(context));
        registeredProviders.add(new StandInVideoAdapter(context));
        registeredProviders.add(new StandInNativeAdapter(context));
        registeredProviders.add(new StandInInlineAdapter(context));

        return registeredProviders;
    }

    public static BaseAdapter createS2SAdapter(Context context, Handler uiHandler, BaseConfig managerConfig,
                                               DeviceSizeProvider deviceSizeProvider,
                                               String gridName,
                                               String s2sTemplateName,
                                               O7AdType adType) {

        return null;
    }
}
