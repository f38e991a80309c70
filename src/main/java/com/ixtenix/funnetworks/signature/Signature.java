/*
 * Builds the plain text to be hashed for a signed request by joining the user id, the timestamp
 * and a magic string for the request type. The table of magic strings is loaded from assets the
 * first time any magic is asked for, then cached for the life of the process.
 */
package com.ixtenix.funnetworks.signature;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * Request signatures: the user id, the request time and the request type's magic joined; callers
 * send its SHA-1. The magic comes from assets/signature.json ({"EVENT": "...", ...}); without that
 * file the magic is empty.
 */
public class Signature {
    private static final String TAG = "Signature";
    private static final String FILE = "signature.json";

    private static JSONObject magics;

    public static String getSignature(SignatureType type, long timestamp, Context context) {
        // Uses the current user id from Util.getUID.
        return getSignature(type, Util.getUID(), timestamp, context);
    }

    public static String getSignature(SignatureType type, String uid, long timestamp, Context context) {
        // Plain concatenation without separators: uid "u1" at timestamp 1700 gives "u11700"
        // followed by the magic.
        return uid + timestamp + getSignatureMagic(type, context);
    }

    public static synchronized String getSignatureMagic(SignatureType type, Context context) {
        if (magics == null) {
            // Set to an empty object before the read, so a missing or broken file is tried only
            // once and later lookups get the default.
            magics = new JSONObject();
            try {
                InputStream in = context.getAssets().open(FILE);
                magics = new JSONObject(Util.textStreamAsString(in));
            } catch (Exception e) {
                Logger.warning(TAG, "No signature magic (assets/%s): %s", FILE, e.getMessage());
            }
        }
        // Looked up by the enum constant's name, so the asset's keys must match names such as
        // EVENT exactly.
        return magics.optString(type.name(), "");
    }
}
