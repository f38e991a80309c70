/*
 * Describes one file download. It is shared by the handler, the download thread and the service,
 * and it carries the progress counters and the state between them.
 */
package com.ij.f.d.download.entity;

import com.ij.f.d.download.state.DownloadState;

/**
 * One file to download: where from, where to, and how far it has come.
 */
public final class DownloadFileInfo {
    public String url;
    public String fileName;
    public long fileSize;
    public String saveDir;
    public String saveFileName;
    public long elapsedTime;
    public long downloadedSize;
    /**
     * Volatile so that a state written on one thread (the starter, the download thread or the main
     * thread) is seen by the others.
     */
    public volatile DownloadState state;

    public DownloadFileInfo(String url, String saveDir) {
        this.url = url;
        this.saveDir = saveDir;
    }

    /** The file is saved under its name. */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        this.saveFileName = fileName;
    }
}
