/*
 * Contract for picking one adapter from the enabled list for an activity and configuration, with
 * hooks to stop selection, read age-gate info, and set an A/B test group and debug mode.
 */
package com.ixtenix.ads.selectors;

import android.app.Activity;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.BannerRequestingABTest;

import java.util.List;

/**
 * AdSelector Interface
 *
 * @param <T> configuration type
 */
public interface AdSelector<T extends BaseConfig> {
    BaseAdapter selectAd(Activity activity, T configuration, List<BaseAdapter> enabledAdapterList);

    void forceStopSelector();

    AgeGateInfo getAgeGateInfo();

    void setTestGroup(BannerRequestingABTest bannerTestABGroup );

    void setDebugMode(boolean debugMode);
}
