/*
 * A report callback that keeps nothing and only logs.
 */
package com.ij.f.d.http;

import com.ij.fad.support.AdLog;

/**
 * Callback of the reports: the report server's answer is only logged.
 */
public final class AdManager2Callback implements HttpCallback {
    public AdManager2Callback(AdManager2 manager) {
    }

    @Override
    public void onResponse(HttpResponse response) {
        // Only the status code is logged; the body is dropped.
        AdLog.log("FADApiService", "total answer:" + response.statusCode);
    }

    @Override
    public void onFailure(Throwable error) {
        // A failure is only logged; no retry happens.
        AdLog.log("FADApiService", "total failure:" + error);
    }
}
