/*
 * A checked download failure whose code tells the kind apart, e.g. 2, 11 and 12 from NetworkUtils.
 */
package com.ij.f.d.download.exception;

public final class DownloadException extends Exception {
    public final int code;

    public DownloadException(int code, String message) {
        this(code, message, null);
    }

    public DownloadException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
