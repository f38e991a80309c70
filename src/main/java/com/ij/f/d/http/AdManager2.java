/*
 * Builds the ad request URL for a position ID from the host and starts it at once, without
 * blocking. The answer goes to the callback.
 */
package com.ij.f.d.http;

/**
 * Requests FAD ads from the FAD server: GET {host}/api/Ad/{posId}. The server's answer is the JSON
 * that FadLoader and FADSplashProxy read. Reports go to the same host (FadReporter).
 */
public final class AdManager2 {
    /** The FAD server; a setting (ADShow.init) points it elsewhere. */
    public static String host = "http://m.adserver.example:8090";
    /**
     * Lazily created under the class lock. The static request methods do not use it.
     */
    private static AdManager2 instance;

    public static synchronized AdManager2 getInstance() {
        if (instance == null) {
            instance = new AdManager2();
        }
        return instance;
    }

    public static HttpRequest load(String posId, HttpCallback callback) {
        // The posId is appended without encoding, e.g. "123" gives host + "/api/Ad/123". The
        // request has already started when it is returned.
        HttpRequest request = HttpRequest.create(new HttpRequest.RequestBuilder().setUrl(host + "/api/Ad/" + posId), callback);
        request.execute();
        return request;
    }

    public static HttpRequest request(String posId, HttpCallback callback) {
        return load(posId, callback);
    }
}
