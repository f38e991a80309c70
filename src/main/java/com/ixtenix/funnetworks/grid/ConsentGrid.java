/*
 * Writes the grid's consent config as JSON text into the prefs ConsentTool reads. ConsentTool sees
 * the change only after its onReceiveNewGrid reload.
 */
package com.ixtenix.funnetworks.grid;

import android.content.Context;

import com.ixtenix.funnetworks.consent.ConsentTool;

import org.json.JSONObject;

/**
 * Stores the grid's GDPR consent config ("pC"."iGC") for ConsentTool.
 */
public class ConsentGrid {

    public static void onReceiveNewGrid(JSONObject iGC, Context context) {
        context.getSharedPreferences(ConsentTool.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ConsentTool.PREF_GRID_CONFIG, iGC.toString()).apply();
    }
}
