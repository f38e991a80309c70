/*
 * Reads and writes the country settings in the shared preferences file "prefs", the same file Util
 * uses for ids. A missing override flag counts as on, and a missing code is returned as null.
 * saveCountryCode stores any string without checking it against getValidCountryCodes.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;

import java.util.Locale;

/**
 * The user's country: the grid allows overriding it ("sCCO", on unless the grid says otherwise)
 * and the chosen or grid-given code is kept as "cC" in prefs "prefs" and sent with the grid
 * request.
 */
public class CountryManager {
    private static final String PREFS = "prefs";
    private static final String COUNTRY_CODE_OVERRIDE = "sCCO";
    private static final String USER_COUNTRY_CODE = "cC";

    public static boolean isCountryCodeOverrideEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(COUNTRY_CODE_OVERRIDE, true);
    }

    /** The stored country code, null when none is stored. */
    public static String getCountryCode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(USER_COUNTRY_CODE, null);
    }

    public static void saveCountryCode(Context context, String countryCode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(USER_COUNTRY_CODE, countryCode).apply();
    }

    /**
     * Two-letter upper-case codes from the platform, such as "US" or "DE".
     */
    public static String[] getValidCountryCodes() {
        return Locale.getISOCountries();
    }
}
