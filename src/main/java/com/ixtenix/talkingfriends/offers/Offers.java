/*
 * Holds one shared offer provider that init creates. Every other method ignores its arguments and
 * either does nothing or returns null or false, so callers get no callback and no own UI, and no
 * last action is ever reported as recorded.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Context;

public class Offers implements OffersCommon{
	/**
	 * The only entry is a label telling that no provider is available.
	 */
	public static final String[] PROVIDER_NAMES = {"None available"};

	/**
	 * Stays null until init runs, and each init call replaces it with a fresh instance.
	 */
	public static OfferProvider provider;
    
	/**
	 * Creates the offer provider.
	 */
    public synchronized static void init(Context context) {
    		
		provider = new OfferProvider();
        
    }
    
    public synchronized static void onResume() {
        
    }

	public static void loadOffers(String name, OfferProvider.OfferListener offerListener) {
	}

	public static void preloadOffers(String name, OfferProvider.OfferListener offerListener) {
	}

	public static OffersCallback getOffersCallback() {
		return null;
	}
    
	public static boolean usePointsDivisor() {
		return false;
	}

	public static boolean startUI() {
		return false;
	}

	public static boolean hasOwnUI() {
		return false;
	}

	public static void setCurrActionIsGC() {
	}

	public static void setCurrActionIsUnlock() {
	}
    
    public static boolean wasLastActionGC() {
        return false;
    }

    public static boolean wasLastActionUnlock() {
        return false;
    }

	public static synchronized void registerExchangeRateDenominator(String providerName,	int denominator) {}
}
