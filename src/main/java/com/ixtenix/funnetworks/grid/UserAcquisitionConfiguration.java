/*
 * Saves the grid's user acquisition config as JSON text, replacing any earlier one; apply commits
 * to memory at once and to disk in the background.
 */
package com.ixtenix.funnetworks.grid;

import android.content.Context;

import org.json.JSONObject;

/**
 * Keeps the grid's user acquisition configuration ("uAC") in prefs "prefs" under "uAC".
 */
public class UserAcquisitionConfiguration {

    public static void onReceiveNewGrid(JSONObject uAC, Context context) {
        context.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE).edit()
                .putString("uAC", uAC.toString()).apply();
    }
}
