/*
 * Performs download HTTP requests through one lazily built OkHttp client and adapts each response
 * to the library's HttpResponse interface. fetch builds a request with the given headers, executes
 * it synchronously on the calling thread and returns a wrapper that exposes the status, headers,
 * body stream, cancel and close. The wrapper holds the Call and the ResponseBody, so the caller
 * closes it to release the body.
 */
package com.ss.android.socialbase.downloader.impls;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.network.HttpFetcher;
import com.ss.android.socialbase.downloader.network.HttpResponse;
import com.ss.android.socialbase.downloader.i.DownloadUtils;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpFetcher implements HttpFetcher {
    private static volatile OkHttpClient client = null;

    @Override
    public HttpResponse fetch(int id, String url, List<HttpHeader> headers) throws IOException {
        OkHttpClient httpClient = getClient();
        if (httpClient == null) {
            throw new IOException("can't get httpClient");
        }
        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (headers != null && headers.size() > 0) {
            for (HttpHeader httpHeader : headers) {
                // Header values pass through DownloadUtils.encodeHeaderValue first. addHeader
                // keeps headers that share a name instead of replacing them.
                requestBuilder.addHeader(httpHeader.name, DownloadUtils.encodeHeaderValue(httpHeader.value));
            }
        }
        Request request = requestBuilder.build();
        final Call call = httpClient.newCall(request);
        // execute() blocks until the response headers arrive and throws IOException on network
        // failure or cancellation.
        final Response response = call.execute();
        if (response == null) {
            throw new IOException("can't get response");
        }
        final ResponseBody body = response.body();
        // A response without a body yields null rather than a wrapper, so callers must handle
        // null.
        if (body == null) {
            return null;
        }
        InputStream byteStream = body.byteStream();
        String header = response.header("Content-Encoding");
        final InputStream inputStream;
        // Decompresses here when the response is still marked gzip, compared case-insensitively,
        // so "GZIP" also matches. A stream that is already a GZIPInputStream is not wrapped twice.
        if (header != null && "gzip".equalsIgnoreCase(header) && !(byteStream instanceof GZIPInputStream)) {
            inputStream = new GZIPInputStream(byteStream);
        } else {
            inputStream = byteStream;
        }
        return new HttpResponse() {
            @Override
            public final int getResponseCode() {
                return response.code();
            }

            @Override
            public final String getHeader(String name) {
                return response.header(name);
            }

            @Override
            public final void cancel() {
                // Cancelling the Call from another thread makes a blocked read on the body fail.
                if (call != null) {
                    call.cancel();
                }
            }

            @Override
            public final InputStream getInputStream() {
                return inputStream;
            }

            @Override
            public final void close() {
                // Errors while closing are ignored, so close never throws.
                try {
                    if (body != null) {
                        body.close();
                    }
                } catch (Throwable th) {
                }
            }
        };
    }

    private static OkHttpClient getClient() {
        // Double-checked locking on the volatile field builds the client once. It has 30 s
        // connect, read and write timeouts, retries connection failures, follows redirects, speaks
        // HTTP/1.1 only, and uses a dispatcher on Downloader's network executor.
        if (client == null) {
            synchronized (OkHttpFetcher.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder().connectTimeout(30000L, TimeUnit.MILLISECONDS).readTimeout(30000L, TimeUnit.MILLISECONDS).writeTimeout(30000L, TimeUnit.MILLISECONDS).retryOnConnectionFailure(true).dispatcher(new Dispatcher(Downloader.getNetworkExecutor())).followRedirects(true).protocols(Collections.singletonList(Protocol.HTTP_1_1)).build();
                }
            }
        }
        return client;
    }
}
