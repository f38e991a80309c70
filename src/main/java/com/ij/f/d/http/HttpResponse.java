/*
 * An immutable snapshot of one HTTP answer, copied from a Builder that the request fills field by
 * field.
 */
package com.ij.f.d.http;

public final class HttpResponse {
    public final int statusCode;
    public final String message;
    public final String requestMethod;
    public final String contentType;
    public final int contentLength;
    public final String body;

    public HttpResponse(Builder builder) {
        this.statusCode = builder.statusCode;
        this.message = builder.message;
        this.requestMethod = builder.requestMethod;
        this.contentType = builder.contentType;
        this.contentLength = builder.contentLength;
        // The body is the builder's content text.
        this.body = builder.content;
    }

    /**
     * Mutable and without checks: fields left unset stay 0 or null in the response.
     */
    public static final class Builder {
        public int statusCode;
        public String message;
        public String requestMethod;
        public String contentType;
        public int contentLength;
        public String content;
    }
}
