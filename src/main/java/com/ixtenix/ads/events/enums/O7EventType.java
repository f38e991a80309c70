/*
 * Names every ad event as an (id, group) pair: the id says what happened, and the group says which
 * ad type, or that type's "-show" group, it is filed under. Ids repeat both across types and
 * within one type, so only the pair tells constants apart, and no two constants here share both.
 * getID and getGID return the two parts unchanged.
 */
package com.ixtenix.ads.events.enums;

/**
 * Ad events: an event id under one group per ad type. The "show" twins carry the same id under
 * the type's "-show" group.
 */
public enum O7EventType {
    BANNER_ADS_DISPLAYED("displayed", "ad-banner"),
    BANNER_ADS_HIDDEN("hidden", "ad-banner"),
    BANNER_CLICKED_ADS("clicked", "ad-banner"),
    BANNER_LOADED_ADS("loaded", "ad-banner"),
    BANNER_LOAD_FAILED_ADS("load-failed", "ad-banner"),
    BANNER_REQUESTED_ADS("requested", "ad-banner"),
    BANNER_REQUEST_SKIPPED("request-skipped", "ad-banner"),
    BANNER_SHOWN_ADS("shown", "ad-banner"),
    /**
     * Same id as BANNER_SHOWN_ADS; only the "-show" group separates the two, so code that matches
     * on getID alone sees both.
     */
    BANNER_SHOWN_ADS_SHOW("shown", "ad-banner-show"),
    BANNER_WATERFALL_STARTED("waterfall-started", "ad-banner"),

    INLINE_CLICKED("clicked", "ad-inline-banner"),
    INLINE_CLOSED("closed", "ad-inline-banner"),
    INLINE_DISCARD("discarded", "ad-inline-banner"),
    INLINE_FETCH_STOPPED("fetch-stopped", "ad-inline-banner"),
    INLINE_LOADED("loaded", "ad-inline-banner"),
    INLINE_LOAD_FAIL("load-failed", "ad-inline-banner"),
    INLINE_REQUESTED("requested", "ad-inline-banner"),
    INLINE_REQUEST_SKIPPED("request-skipped", "ad-inline-banner"),
    INLINE_SHOW_ADS("shown", "ad-inline-banner"),
    INLINE_SHOW_ADS_SHOW("shown", "ad-inline-banner-show"),
    INLINE_SHOW_FAIL("show-failed", "ad-inline-banner"),
    INLINE_WATERFALL_STARTED("waterfall-started", "ad-inline-banner"),

    INTERSTITIAL_CLICKED("clicked", "ad-interstitial"),
    INTERSTITIAL_CLOSED("closed", "ad-interstitial"),
    INTERSTITIAL_FAILED("failed", "ad-interstitial"),
    INTERSTITIAL_LOADED("loaded", "ad-interstitial"),
    INTERSTITIAL_LOAD_FAILED("load-failed", "ad-interstitial"),
    INTERSTITIAL_REQUESTED("requested", "ad-interstitial"),
    INTERSTITIAL_REQUEST_SKIPPED("request-skipped", "ad-interstitial"),
    INTERSTITIAL_SHOWN("shown", "ad-interstitial"),
    INTERSTITIAL_SHOWN_ADS_SHOW("shown", "ad-interstitial-show"),
    INTERSTITIAL_SHOW_FAILED("show-failed", "ad-interstitial"),
    INTERSTITIAL_WATERFALL_STARTED("waterfall-started", "ad-interstitial"),

    /**
     * The native "show" twin of NATIVE_SHOWN, although its name lacks the _SHOW suffix that the
     * other types' twins carry.
     */
    NATIVE_ADS_SHOWN("shown", "ad-native-show"),
    NATIVE_CLICKED("clicked", "ad-native"),
    NATIVE_CLOSED("closed", "ad-native"),
    NATIVE_LOADED("loaded", "ad-native"),
    NATIVE_LOAD_FAILED("load-failed", "ad-native"),
    NATIVE_REQUESTED("requested", "ad-native"),
    NATIVE_REQUEST_SKIPPED("request-skipped", "ad-native"),
    NATIVE_SHOWN("shown", "ad-native"),
    NATIVE_SHOW_FAILED("show-failed", "ad-native"),
    NATIVE_WATERFALL_STARTED("waterfall-started", "ad-native"),

    VIDEO_COMPLETED("completed", "ad-video"),
    /**
     * Video has two twins, for "completed" and for "shown"; the other types twin only "shown".
     */
    VIDEO_COMPLETED_GID_SHOW("completed", "ad-video-show"),
    VIDEO_FAILED("failed", "ad-video"),
    VIDEO_LOADED("loaded", "ad-video"),
    VIDEO_LOAD_FAILED("load-failed", "ad-video"),
    VIDEO_REQUESTED("requested", "ad-video"),
    VIDEO_REQUEST_SKIPPED("request-skipped", "ad-video"),
    VIDEO_SHOWN("shown", "ad-video"),
    VIDEO_SHOWN_GID_SHOW("shown", "ad-video-show"),
    VIDEO_VPAID_FAILED("vpaid-failed", "ad-video"),
    VIDEO_WATERFALL_STARTED("waterfall-started", "ad-video");

    /**
     * Both are final and fixed per constant by the constructor.
     */
    private final String mId;
    private final String mGid;

    O7EventType(String id, String gid) {
        mId = id;
        mGid = gid;
    }

    public String getID() {
        return mId;
    }

    /**
     * For example "ad-video-show" for VIDEO_SHOWN_GID_SHOW and "ad-video" for VIDEO_SHOWN.
     */
    public String getGID() {
        return mGid;
    }
}
