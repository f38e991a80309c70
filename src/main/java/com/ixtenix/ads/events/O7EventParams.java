/*
 * Collects event params keyed by O7EventParamType and flattens them into an array of alternating
 * key and value strings. Null or empty values are never stored.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.events.enums.O7EventParamType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data model class, representing events logging parameters.
 */

public class O7EventParams {

    /**
     * LinkedHashMap keeps first-insertion order, so output follows the first addParam call for
     * each key. Adding a key again replaces its value without moving it.
     */
    private Map<O7EventParamType, String> mEventParams;

    public O7EventParams() {
        mEventParams = new LinkedHashMap<>();
    }

    /**
     * Returns this for chaining. A null or empty value is skipped, so addParam(P5, "") leaves the
     * map unchanged.
     */
    public O7EventParams addParam(O7EventParamType paramType, String value) {
        if (value != null && !value.isEmpty()) {
            mEventParams.put(paramType, value);
        }
        return this;
    }

    /**
     * Calls toString on value, so a null status throws NullPointerException.
     */
    public O7EventParams addParam(O7EventParamType paramType, O7LoadStatus value) {
        return addParam(paramType, value.toString());
    }

    private void addIfNotNull(List<String> input, O7EventParamType o7EventParamType) {
        if (mEventParams.containsKey(o7EventParamType)) {
            input.add(o7EventParamType.toString());
            input.add(mEventParams.get(o7EventParamType));
        }
    }

    /**
     * If P2 maps to "x" and then P4 maps to "7", the result is P2's toString, "x", P4's toString,
     * "7", four elements in all. An empty map gives a zero-length array.
     */
    public String[] getParamsArray() {
        List<String> events = new ArrayList<>();
        for (O7EventParamType key : mEventParams.keySet()) {
            addIfNotNull(events, key);
        }
        return events.toArray(new String[events.size()]);
    }

}
