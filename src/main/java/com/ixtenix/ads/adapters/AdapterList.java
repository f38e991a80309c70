package com.ixtenix.ads.adapters;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.HashSet;
import java.util.Set;

public final class AdapterList {

    /**
     * A fresh empty set is returned on each call, so no adapter is registered through this list.
     */
    public static Set<BaseAdapter> getAdapters(Context context) {

        Set<BaseAdapter> registeredProviders = new HashSet<>();

        return registeredProviders;
    }

    public static BaseAdapter createS2SAdapter(Context context, Handler uiHandler, BaseConfig managerConfig,
                                               DeviceSizeProvider deviceSizeProvider,
                                               String gridName,
                                               String s2sTemplateName,
                                               O7AdType adType) {

        // Always returns null for every argument, so callers receive no S2S adapter from here.
        return null;
    }
}
