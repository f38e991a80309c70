/*
 * The life states of a download; DownloadHandler sets COMPLETED and FAILED.
 */
package com.ij.f.d.download.state;

public enum DownloadState {
    DOWNLOADING, STOPPED, COMPLETED, FAILED
}
