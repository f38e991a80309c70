/*
 * Default tuning values of one download, fixed when the task is created.
 */
package com.ij.f.d.download.task;

/**
 * Settings of a download: connect/read time-out in ms, read buffer size, progress interval in ms.
 */
public final class DownloadTask {
    public int connectionOption = 10000;
    public int bufferSize = 8192;
    public long updateInterval = 1000;
}
