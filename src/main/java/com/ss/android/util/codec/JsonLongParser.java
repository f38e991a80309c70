/*
 * Reads a JSON value as a long and returns 0 when the object is null, the key is missing, or the
 * text is not a valid long.
 */
package com.ss.android.util.codec;

import org.json.JSONObject;

public final class JsonLongParser {
    @SuppressWarnings("boxing")
    public static long parseLong(JSONObject json, String key) {
        long value = 0;
        if (json != null) {
            String text = json.optString(key);
            try {
                // For example, "42" gives 42, while "4.2" or "" throws and leaves 0.
                value = Long.valueOf(text);
            } catch (NumberFormatException e) {
            }
        }
        return value;
    }
}
