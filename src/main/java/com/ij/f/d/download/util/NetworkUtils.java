/*
 * Static network and file steps of a download. Each step wraps its IOException in a
 * DownloadException with its own code.
 */
package com.ij.f.d.download.util;

import com.ij.f.d.download.exception.DownloadException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkUtils {
    /** Opens a connection with the given method; timeout is the connect and read time-out in ms. */
    public static HttpURLConnection openConnection(String url, String method, int timeout) throws IOException {
        // The cast needs an http or https URL. Opening does not connect yet; the exchange starts
        // at getInputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }

    public static InputStream getResponseStream(HttpURLConnection connection) throws DownloadException {
        try {
            // HttpURLConnection also throws here for error statuses such as 404, so those also
            // come out as code 11.
            return connection.getInputStream();
        } catch (IOException e) {
            throw new DownloadException(11, "connection.getInputStream()# " + e, e);
        }
    }

    public static FileOutputStream createOutputStream(File file) throws DownloadException {
        // The result of mkdirs is not checked. A folder that cannot be made surfaces as the code 2
        // failure below.
        file.getParentFile().mkdirs();
        try {
            // An existing file is truncated, so a download always starts from byte zero.
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new DownloadException(2, "The file cannot be created: " + file, e);
        }
    }

    /** Bytes read into buffer, -1 at the end of the stream. */
    public static int readChunk(InputStream in, byte[] buffer) throws DownloadException {
        try {
            // A read may fill less than the buffer. Callers must use the returned count, not
            // buffer.length.
            return in.read(buffer);
        } catch (IOException e) {
            throw new DownloadException(12, "InputStream.read(byte[])# " + e, e);
        }
    }
}
