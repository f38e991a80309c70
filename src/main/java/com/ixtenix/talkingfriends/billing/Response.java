/*
 * Pairs a parsed server reply with its status code; the billing helpers build one per attempt and
 * use shouldRetry to decide whether to make another.
 */
package com.ixtenix.talkingfriends.billing;

import org.json.JSONObject;

public class Response {

    private final JSONObject responseBody;
    private final int responseCode;

    public Response(JSONObject responseBody, int responseCode) {
        this.responseBody = responseBody;
        this.responseCode = responseCode;
    }

    public static Response empty(int responseCode) {
        return new Response(new JSONObject(), responseCode);
    }

    public JSONObject getBody() {
        return responseBody;
    }

    public int getCode() {
        return responseCode;
    }

    /**
     * 5xx codes retry; 4xx, 200 and the -1 that a failed request yields do not.
     */
    public boolean shouldRetry() {
        return getCode() >= 500;
    }
}
