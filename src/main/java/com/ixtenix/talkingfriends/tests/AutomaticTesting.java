/*
 * Reads, writes and resets the manually chosen banner, interstitial and clip provider names kept
 * in the preferences that the ad manager callback returns. Each ad kind has its own key. A missing
 * entry and a reset entry both read back as the default marker. Writes go through apply, so later
 * reads in this process see the new value at once while the disk write finishes in the background.
 */
package com.ixtenix.talkingfriends.tests;

import android.content.SharedPreferences;

import com.ixtenix.talkingfriends.ad.AdManager;

public class AutomaticTesting {
	
	/**
	 * Returned when no provider was chosen and written back by every reset, so a stored name equal
	 * to this text cannot be told apart from no choice.
	 */
	private static final String default_value = "Grid defined";

	public static String getSelectedBannerProvider()
	{
		SharedPreferences pre = AdManager.getAdManagerCallback().getPreferences();
    	String selectedProvider = pre.getString("bannerProvidersManualList", default_value);
    	return selectedProvider;
	}
	
	/**
	 * Unlike the banner getter this is an instance method, so callers need an AutomaticTesting
	 * object to use it.
	 */
	public String getSelectedInterstitialProvider()
	{
		SharedPreferences pre = AdManager.getAdManagerCallback().getPreferences();
    	String selectedProvider = pre.getString("interstitialProvidersManualList", default_value);
    	return selectedProvider;
	}
	
	public String getSelectedClipProvider()
	{
		SharedPreferences pre = AdManager.getAdManagerCallback().getPreferences();
    	String selectedProvider = pre.getString("clipProvidersManualList", default_value);
    	return selectedProvider;
	}
	
	/**
	 * The name is stored as given; reading it back through the matching getter returns it until a
	 * reset or another set.
	 */
	public static void setSelectedBannerProvider(String name)
	{
		AdManager.getAdManagerCallback().getPreferences()
		.edit()
		.putString("bannerProvidersManualList", name)
		.apply();
	}
	
	public static void setSelectedInterstitialProvider(String name)
	{
		AdManager.getAdManagerCallback().getPreferences()
		.edit()
		.putString("interstitialProvidersManualList", name)
		.apply();
	}
	
	public static void setSelectedClipProvider(String name)
	{
		AdManager.getAdManagerCallback().getPreferences()
		.edit()
		.putString("clipProvidersManualList", name)
		.apply();
	}
	
	/**
	 * Writes the default marker instead of removing the key, so the getter returns the same value
	 * as for a key never set.
	 */
	public static void resetSelectedBannerProvider()
	{
		AdManager.getAdManagerCallback().getPreferences()
		.edit()
		.putString("bannerProvidersManualList", default_value)
		.apply();
	}
	
	public static void resetSelectedInterstitialProvider()
	{
		AdManager.getAdManagerCallback().getPreferences()
		.edit()
		.putString("interstitialProvidersManualList", default_value)
		.apply();
	}
	
	public static void resetSelectedClipProvider()
	{
		AdManager.getAdManagerCallback().getPreferences()
		.edit()
		.putString("clipProvidersManualList", default_value)
		.apply();
	}
}
