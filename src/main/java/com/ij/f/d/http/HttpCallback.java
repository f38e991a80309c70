/*
 * Two outcomes of a request: a response for any answer that arrives, or a Throwable.
 */
package com.ij.f.d.http;

/**
 * Result of an HttpRequest. Requests call onSuccess, which is onResponse under its other name.
 */
public interface HttpCallback {
    void onResponse(HttpResponse response);

    void onFailure(Throwable error);

    default void onSuccess(HttpResponse response) {
        onResponse(response);
    }
}
