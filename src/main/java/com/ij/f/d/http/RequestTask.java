/*
 * Wraps one request in an AsyncTask. doInBackground returns either the response or the thrown
 * error as a plain Object, and onPostExecute picks the callback by its type.
 */
package com.ij.f.d.http;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

/**
 * Runs one HttpRequest's exchange off the main thread and hands the response, or the error, to the
 * callback on the main thread.
 */
final class RequestTask extends AsyncTask<Void, Void, Object> {
    private final HttpRequest request;
    private final HttpCallback callback;

    RequestTask(HttpRequest request, HttpURLConnection connection, HttpCallback callback) {
        this.request = request;
        // The connection is stored on the request before the task runs, so the exchange in the
        // background uses it.
        this.request.connection = connection;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try {
            return request.executeSync();
        } catch (Throwable e) {
            // Catching Throwable turns every error, including runtime errors, into a value, so the
            // callback is always reached.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A non-response result is treated as the thrown error.
        if (result instanceof HttpResponse) {
            callback.onSuccess((HttpResponse) result);
        } else {
            callback.onFailure((Throwable) result);
        }
    }
}
