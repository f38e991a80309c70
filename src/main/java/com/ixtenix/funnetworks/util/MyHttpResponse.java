/*
 * Plain holder that the HTTP client code fills through setters and callers read afterwards: status
 * code and message, redirect location and the body stream. It also keeps the connection itself so
 * the caller can release it once the body has been read. Nothing here touches the network, and
 * every value is returned exactly as it was set.
 */
package com.ixtenix.funnetworks.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * What RESTClient read from one HTTP exchange; the body stream stays open until closeConnection().
 */
public class MyHttpResponse {
    /**
     * Used only by closeConnection, and null when never set.
     */
    private HttpURLConnection urlConnection;
    private int responseCode;
    private String responseMessage;
    private String headerContentEncoding;
    private String headerLocation;
    private Map<String, List<String>> headerFieldList;
    private String statusLine;
    private int contentLength;
    private InputStream error;
    private InputStream response;

    public void setUrlConnection(HttpURLConnection urlConnection) {
        this.urlConnection = urlConnection;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public void setHeaderContentEncoding(String headerContentEncoding) {
        this.headerContentEncoding = headerContentEncoding;
    }

    public String getHeaderLocation() {
        return headerLocation;
    }

    public void setHeaderLocation(String headerLocation) {
        this.headerLocation = headerLocation;
    }

    public void setHeaderFieldList(Map<String, List<String>> headerFieldList) {
        this.headerFieldList = headerFieldList;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public void setError(InputStream error) {
        this.error = error;
    }

    /**
     * The body stream of the response. Read it fully before closeConnection, since disconnect may
     * close the underlying socket.
     */
    public InputStream getResponse() {
        return response;
    }

    public void setResponse(InputStream response) {
        this.response = response;
    }

    /**
     * Does nothing when no connection was set. After this call, the response and error streams
     * should not be read.
     */
    public void closeConnection() {
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }
}
