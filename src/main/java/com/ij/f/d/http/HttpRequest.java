/*
 * Runs one HTTP call over HttpURLConnection. A RequestBuilder collects the url, the method (GET by
 * default), params, headers and body, and create pairs them with an HttpCallback. execute runs the
 * call through a RequestTask, whose results reach that callback unless cancel was called.
 * executeSync does the blocking work: POST writes form params and then the body to the output
 * stream, while other methods put the params in the query string. The status, message, method,
 * content type, length and body text are then copied into an HttpResponse. Params and headers are
 * flat lists of alternating name and value.
 */
package com.ij.f.d.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class HttpRequest {
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;
    private static final String ENCODING = "UTF-8";
    /**
     * Null until executeSync, connectGet or connectPost opens it. execute passes the RequestTask
     * whatever value this holds at that moment.
     */
    HttpURLConnection connection;
    // name/value pairs, stored one after the other
    private List<String> headers;
    /**
     * Same layout as headers. An odd size would make get(i + 1) throw, and the builder only ever
     * adds pairs.
     */
    private List<String> params;
    String url;
    HttpMethod method;
    String body;
    HttpCallback callback;
    private RequestTask task;
    /**
     * Set only by cancel and never cleared, so once canceled this request delivers no more
     * callbacks, even after a later execute.
     */
    boolean canceled;

    HttpRequest(HttpRequest.RequestBuilder builder) {
        this(builder, (HttpCallback)null);
    }

    private HttpRequest(HttpRequest.RequestBuilder builder, HttpCallback callback) {
        super();
        this.url = builder.url;
        this.params = builder.params;
        this.headers = builder.headers;
        this.method = builder.method;
        this.body = builder.body;
        this.callback = callback;
    }

    private static HttpRequest create(HttpRequest.RequestBuilder builder) {
        return create(builder, (HttpCallback)null);
    }

    public static HttpRequest create(HttpRequest.RequestBuilder builder, HttpCallback callback) {
        return new HttpRequest(builder, callback);
    }

    /**
     * getInputStream throws for error statuses (400 and up), so this path yields a response only
     * when the body can be read normally.
     */
    private static HttpResponse readResponse(HttpURLConnection connection) throws IOException {
        HttpResponse.Builder builder = new HttpResponse.Builder();
        builder.statusCode = connection.getResponseCode();
        builder.message = connection.getResponseMessage();
        builder.requestMethod = connection.getRequestMethod();
        builder.contentType = connection.getContentType();
        builder.contentLength = connection.getContentLength();
        builder.content = readStream(connection.getInputStream());
        HttpResponse response = new HttpResponse(builder);
        connection.disconnect();
        return response;
    }

    /**
     * Every line gets "\r\n" appended, including the last one, and the original line endings are
     * lost. An empty stream returns "". A read error is thrown, with the reader left open.
     */
    static String readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // InputStreamReader without a charset decodes with the platform default, which is UTF-8 on
        // Android.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        String str;
        while((str = br.readLine()) != null) {
            sb.append(str).append("\r\n");
        }

        br.close();

        return sb.toString();
    }

    private static boolean isCanceled(HttpRequest request) {
        return request.canceled;
    }

    private static HttpCallback getCallback(HttpRequest request) {
        return request.callback;
    }

    HttpResponse executeSync() throws IOException {
        if(this.method == HttpMethod.POST) {
            this.connection = (HttpURLConnection)(new URL(this.url)).openConnection();
            this.connection.setRequestMethod(String.valueOf(this.method));
            this.connection.setConnectTimeout(5000);
            this.connection.setReadTimeout(5000);
            this.connection.setDoInput(true);
            this.connection.setDoOutput(true);
            this.connection.setUseCaches(false);
            this.applyHeaders();
            this.connection.connect();
            // Params and body go into the same stream with nothing between them: params a=1 and
            // body x send a=1x.
            this.writeFormParams();
            if(this.body != null && !this.body.isEmpty()) {
                this.connection.getOutputStream().write(this.body.getBytes("UTF-8"));
            }
        } else {
            this.connection = (HttpURLConnection)(new URL(this.appendQuery(this.url))).openConnection();
            this.connection.setRequestMethod(String.valueOf(this.method));
            this.connection.setConnectTimeout(5000);
            this.connection.setReadTimeout(5000);
            this.connection.setDoInput(true);
            this.connection.setUseCaches(false);
            this.applyHeaders();
            this.connection.connect();
        }

        HttpURLConnection conn = this.connection;
        HttpResponse.Builder builder = new HttpResponse.Builder();
        // Asking for the status sends the request and waits for the reply, bounded by the 5000 ms
        // read timeout.
        builder.statusCode = conn.getResponseCode();
        builder.message = conn.getResponseMessage();
        builder.requestMethod = conn.getRequestMethod();
        builder.contentType = conn.getContentType();
        builder.contentLength = conn.getContentLength();
        try {
            // Error statuses read the error stream instead. That stream may be null when the
            // server sends no body, and then content is an empty string.
            InputStream in = builder.statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            builder.content = in != null ? readStream(in) : "";
        } finally {
            // Disconnects even when reading fails; the IOException still reaches the caller.
            conn.disconnect();
        }
        HttpResponse response = new HttpResponse(builder);
        return response;
    }

    /**
     * Same setup as the non-POST branch of executeSync, without reading a response.
     */
    private void connectGet() throws IOException {
        this.connection = (HttpURLConnection)(new URL(this.appendQuery(this.url))).openConnection();
        this.connection.setRequestMethod(String.valueOf(this.method));
        this.connection.setConnectTimeout(5000);
        this.connection.setReadTimeout(5000);
        this.connection.setDoInput(true);
        this.connection.setUseCaches(false);
        this.applyHeaders();
        this.connection.connect();
    }

    /**
     * Same setup and writes as the POST branch of executeSync, without reading a response.
     */
    private void connectPost() throws IOException {
        this.connection = (HttpURLConnection)(new URL(this.url)).openConnection();
        this.connection.setRequestMethod(String.valueOf(this.method));
        this.connection.setConnectTimeout(5000);
        this.connection.setReadTimeout(5000);
        this.connection.setDoInput(true);
        this.connection.setDoOutput(true);
        this.connection.setUseCaches(false);
        this.applyHeaders();
        this.connection.connect();
        this.writeFormParams();
        if(this.body != null && !this.body.isEmpty()) {
            this.connection.getOutputStream().write(this.body.getBytes("UTF-8"));
        }

    }

    /**
     * Writes the same bytes as writeFormParams followed by writeBody.
     */
    private void writeParams() throws IOException {
        if(this.params != null && this.params.size() > 0) {
            StringBuilder sb = new StringBuilder();

            // Names and values are written as given, with no URL encoding. For example, [a, 1, b,
            // 2] builds a=1&b=2& and the next line drops the final &.
            for(int i = 0; i < this.params.size(); i += 2) {
                sb.append(this.params.get(i)).append("=").append(this.params.get(i + 1)).append("&");
            }

            sb.deleteCharAt(sb.length() - 1);
            this.connection.getOutputStream().write(sb.toString().getBytes("UTF-8"));
        }

        if(this.body != null && !this.body.isEmpty()) {
            this.connection.getOutputStream().write(this.body.getBytes("UTF-8"));
        }

    }

    private void writeBody() throws IOException {
        if(this.body != null && !this.body.isEmpty()) {
            this.connection.getOutputStream().write(this.body.getBytes("UTF-8"));
        }

    }

    /**
     * Expects a non-null params list, which the builder always provides. With no params the result
     * is the url unchanged.
     */
    final String appendQuery(String url) {
        StringBuilder sb = new StringBuilder();
        sb.append(url).append("?");

        for(int i = 0; i < this.params.size(); i += 2) {
            sb.append(this.params.get(i)).append("=").append(this.params.get(i + 1)).append("&");
        }

        // drops the trailing "&", or the "?" when there are no params
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Cancels a still-running earlier task before starting a new one, so a second execute replaces
     * the first.
     */
    public final void execute() {
        if(this.task != null && !this.task.isCancelled()) {
            this.task.cancel(true);
        }

        this.task = new RequestTask(this, this.connection, new HttpCallback() {
            @Override
            public final void onResponse(HttpResponse response) {
                // canceled is checked at delivery time, so a cancel that arrives after the reply
                // but before this runs still drops it.
                if(!HttpRequest.this.canceled && HttpRequest.this.callback != null) {
                    HttpRequest.this.callback.onSuccess(response);
                }

            }

            @Override
            public final void onFailure(Throwable throwable) {
                if(!HttpRequest.this.canceled && HttpRequest.this.callback != null) {
                    HttpRequest.this.callback.onFailure(throwable);
                }

            }
        });
        this.task.execute(new Void[0]);
    }

    /**
     * The flag is set first, so a reply the task has already produced but not yet delivered is
     * dropped. The task is then asked to stop, with interruption.
     */
    public final void cancel() {
        this.canceled = true;
        if(this.task != null && !this.task.isCancelled()) {
            this.task.cancel(true);
        }

    }

    /**
     * Writes nothing for an empty list, so deleteCharAt never runs on an empty builder.
     */
    final void writeFormParams() throws IOException {
        if(this.params != null && this.params.size() > 0) {
            StringBuilder sb = new StringBuilder();

            for(int i = 0; i < this.params.size(); i += 2) {
                sb.append(this.params.get(i)).append("=").append(this.params.get(i + 1)).append("&");
            }

            sb.deleteCharAt(sb.length() - 1);
            this.connection.getOutputStream().write(sb.toString().getBytes("UTF-8"));
        }

    }

    /**
     * Must run before connect, since HttpURLConnection rejects request properties once connected.
     * setRequestProperty replaces an earlier value, so a name added twice sends its last value.
     */
    final void applyHeaders() {
        if(this.headers != null && this.headers.size() > 0) {
            for(int i = 0; i < this.headers.size(); i += 2) {
                this.connection.setRequestProperty(this.headers.get(i), this.headers.get(i + 1));
            }
        }

    }

    public static final class RequestBuilder {
        String url;
        List<String> params = new ArrayList();
        List<String> headers = new ArrayList();
        public HttpMethod method;
        public String body;

        public RequestBuilder() {
            this.method = HttpMethod.GET;
        }

        public final RequestBuilder setUrl(String url) {
            // An empty url is rejected when it is set, not when the request runs.
            if(url.isEmpty()) {
                throw new IllegalArgumentException("url can not be null or empty");
            } else {
                this.url = url;
                return this;
            }
        }

        private RequestBuilder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        private HttpRequest build() {
            return new HttpRequest(this);
        }

        private RequestBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        /**
         * Adds the name then the value, keeping the pair layout that appendQuery and
         * writeFormParams read.
         */
        private RequestBuilder addParam(String name, String value) {
            this.params.add(name);
            this.params.add(value);
            return this;
        }

        /**
         * Duplicate names are kept in the list, though applyHeaders sends only the last one.
         */
        public final RequestBuilder addHeader(String name, String value) {
            this.headers.add(name);
            this.headers.add(value);
            return this;
        }

        private static String getUrl(RequestBuilder builder) {
            return builder.url;
        }

        private static List getParams(RequestBuilder builder) {
            return builder.params;
        }

        private static List getHeaders(RequestBuilder builder) {
            return builder.headers;
        }

        private static HttpMethod getMethod(RequestBuilder builder) {
            return builder.method;
        }

        private static String getBody(RequestBuilder builder) {
            return builder.body;
        }
    }
}
