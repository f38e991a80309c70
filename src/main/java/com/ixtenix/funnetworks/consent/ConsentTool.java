/*
 * Process-wide singleton that holds the GDPR flag and the consented ad networks, parsed from the
 * config that ConsentGrid writes to prefs. The values are read once at creation and again on
 * onReceiveNewGrid. Every accessor is synchronized with that reload, so a reader never sees the
 * flag from one config and the list from another.
 */
package com.ixtenix.funnetworks.consent;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GDPR consent as the grid's privacy config ("pC"."iGC") states it: whether the user is in a GDPR
 * country ("g") and the ad networks the user consented to ("c"). The config is stored by
 * ConsentGrid; onReceiveNewGrid reloads it.
 */
public class ConsentTool {
    public static final String PREFS = "consent";
    public static final String PREF_GRID_CONFIG = "iGC";

    private static ConsentTool instance;

    private final Context context;
    private boolean gdprCountry;
    private JSONArray consented = new JSONArray();

    private ConsentTool(Context context) {
        // Keeps the application context, so the singleton holds no activity.
        this.context = context.getApplicationContext();
        load();
    }

    public static synchronized ConsentTool getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used; contexts passed later are ignored.
            instance = new ConsentTool(context);
        }
        return instance;
    }

    public synchronized void onReceiveNewGrid() {
        load();
    }

    public synchronized boolean isGdprCountry() {
        return gdprCountry;
    }

    public synchronized boolean haveConsent(String adNetworkName) {
        for (int i = 0; i < consented.length(); i++) {
            // Case-insensitive, so a stored "Foo" matches a query for "foo"; a non-string entry is
            // compared by its string form.
            if (consented.optString(i).equalsIgnoreCase(adNetworkName)) {
                return true;
            }
        }
        return false;
    }

    private void load() {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject config;
        try {
            config = new JSONObject(sp.getString(PREF_GRID_CONFIG, "{}"));
        } catch (Exception e) {
            // Unparsable stored text falls back to an empty config: not a GDPR country and no
            // consents.
            config = new JSONObject();
        }
        gdprCountry = config.optBoolean("g", false);
        JSONArray c = config.optJSONArray("c");
        // A missing or non-array "c" means no network has consent.
        consented = c != null ? c : new JSONArray();
    }
}
