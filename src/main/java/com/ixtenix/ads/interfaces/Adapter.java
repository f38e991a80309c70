/*
 * Declares the accessors an ad network adapter exposes for its environment, network identity, mode
 * flags, filtering state, age-gate data and content rating intervals.
 */
package com.ixtenix.ads.interfaces;

import android.content.Context;

import com.ixtenix.ads.adapters.AdNetworkName;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.utils.AgeGateInfo;

import java.util.List;
import java.util.Map;

/**
 * T is bounded to BaseAdapter.GridParams, so each implementation fixes which grid parameter type
 * it carries.
 */
public interface Adapter<T extends BaseAdapter.GridParams> extends O7AdapterInfo {

    Context getApplicationContext();

    AdNetworkName getNetworkName();

    boolean isDebugMode();

    boolean isTestMode();

    String getPlacementId();

    boolean isForceIBAFilters();

    boolean isIBAFiltersPassed();

    boolean isIBAMode();

    AgeGateInfo getAgeGateInfo();

    Map<String, List<Integer>> getContentRatingInterval();
}
