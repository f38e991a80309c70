/*
 * Single callback that receives the offending JSON together with the exception raised.
 */
package com.ixtenix.promo.news;

import org.json.JSONObject;

/**
 * Errors met while parsing news data.
 */
public interface OnNewsDataParser {

    void onNewsParseError(JSONObject dataJ, Exception e);
}
