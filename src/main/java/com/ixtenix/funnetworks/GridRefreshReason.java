/*
 * Lists the reasons a grid download is requested, each with the short string that value() returns
 * for the request.
 */
package com.ixtenix.funnetworks;

/**
 * Why a grid download was asked for; sent as "gRT" with every reason but NONE.
 */
public enum GridRefreshReason {
    NONE("none"),
    PUSH_RECEIVED("push"),
    GENDER_CHANGE("gender");

    private final String value;

    GridRefreshReason(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
