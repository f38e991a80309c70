/*
 * Implemented by listeners added to NewsCreativeDataParser; the object passed to
 * onCreativeParseError may be null.
 */
package com.ixtenix.promo.news;

import org.json.JSONObject;

/**
 * Errors met while parsing creatives.
 */
public interface OnCreativeDataParser {

    void onCreativeParseError(JSONObject creativeJ, Exception e);

    void onButtonTextParseError(JSONObject creativeJ, Exception e);
}
