/*
 * Downloads one chunk of a file on a pool thread, then asks its ChunkCallback for further chunks
 * and downloads each in turn until none is left or it is stopped. For each attempt,
 * downloadChunkInner opens a range connection, or reuses one given to the constructor, and hands
 * it to a new ChunkDownloader. On a DownloadException it either records the bytes already written
 * and retries, or reports failure. pause and cancel may be called from other threads. They set
 * volatile flags that the loops check between steps, and they forward the request to the
 * ChunkDownloader currently running.
 */
package com.ss.android.socialbase.downloader.thread;

import android.annotation.SuppressLint;
import android.os.Process;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ss.android.socialbase.downloader.connection.DownloadConnection;
import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.exception.RetryResult;
import com.ss.android.socialbase.downloader.downloader.ChunkDownloader;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.downloader.DownloadDao;
import com.ss.android.socialbase.downloader.logger.Logger;
import com.ss.android.socialbase.downloader.model.ChunkRange;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadRequest;
import com.ss.android.socialbase.downloader.network.HttpConnection;
import com.ss.android.socialbase.downloader.i.DownloadUtils;
import com.ss.android.socialbase.downloader.impls.HttpConnectionImpl;

import java.io.IOException;
import java.util.List;

public class ChunkRunnable implements Runnable {
    private static final String TAG = ChunkRunnable.class.getSimpleName();
    /**
     * Replaced on every download attempt, so pause and cancel reach only the attempt that is
     * running.
     */
    public ChunkDownloader chunkDownloader;
    /**
     * The chunk being processed by run. It starts as chunk and moves to whatever getChunk returns
     * after each chunk completes.
     */
    private DownloadChunk currentChunk;
    DownloadChunk chunk;
    private final ChunkCallback chunkCallback;
    private final DownloadRequest downloadInfo;
    private DownloadDao downloadManager;
    /**
     * Written by pause and cancel on other threads and read by the download thread, hence
     * volatile.
     */
    private volatile boolean paused;
    private volatile boolean canceled;
    /**
     * A connection passed to the four-argument constructor is used only for the first attempt,
     * because closeConnection sets this to null and later attempts open their own.
     */
    private DownloadConnection connection;
    /**
     * True when the current attempt started with a connection already open, which skips opening a
     * new connection and checking its response code.
     */
    private boolean hasConnection = false;

    private DownloadInfo taskInfo;

    public ChunkRunnable(DownloadChunk downloadChunk, DownloadRequest downloadRequest, DownloadConnection downloadConnection, ChunkCallback chunkCallback) {
        this(downloadChunk, downloadRequest, chunkCallback);
        this.connection = downloadConnection;
    }

    public ChunkRunnable(DownloadChunk downloadChunk, DownloadRequest downloadRequest, ChunkCallback chunkCallback) {
        this.chunk = downloadChunk;
        this.downloadInfo = downloadRequest;
        if (downloadRequest != null) {
            this.taskInfo = downloadRequest.taskInfo;
        }
        this.chunkCallback = chunkCallback;
        this.downloadManager = Downloader.getInstance();
        // Links the chunk back to this runnable.
        this.chunk.setChunkRunnable(this);
    }

    private void updateProgress(long j, long j2) {
        if (this.chunkDownloader != null) {
            this.chunkDownloader.updateProgress(j, j2);
        }
    }

    private void updateChunkProgress(DownloadChunk downloadChunk, long j) {
        DownloadChunk hostChunk = downloadChunk.isSubChunk() ? downloadChunk.getHostChunk() : downloadChunk;
        if (hostChunk != null) {
            if (hostChunk.hasEndOffset()) {
                this.downloadManager.updateDownloadedBytes(hostChunk.downloadId, hostChunk.getDownloadedBytes(), j);
            }
            hostChunk.addDownloadedBytes(j);
            this.downloadManager.updateChunkBytes(hostChunk.downloadId, hostChunk.chunkIndex, hostChunk.getDownloadedBytes(), j);
        } else if (downloadChunk.isSubChunk()) {
            this.downloadManager.finishChunk(downloadChunk.downloadId, downloadChunk.chunkIndex, j);
        }
    }

    /**
     * Returns true when the chunk completes or needs no work. Returns false when stopped, when a
     * failure is reported, or when the callback says STOP. Retriable errors loop back to this
     * point with a fresh connection.
     */
    private boolean downloadChunkInner(DownloadChunk downloadChunk) {
        DownloadChunk hostChunk;
        Logger.debug(TAG, "downloadChunkInner downloadChunk is HostChunk:" + downloadChunk.isSubChunk() + " chunkIndex:" + downloadChunk.chunkIndex);
        while (true) {
            // A host chunk is used only when this is a sub chunk that has a next chunk and whose
            // host shares its chunkIndex. Otherwise hostChunk is null and the chunk's own offsets
            // apply.
            if (!downloadChunk.isSubChunk() || !downloadChunk.hasNextChunk() || (hostChunk = downloadChunk.getHostChunk()) == null || hostChunk.chunkIndex != downloadChunk.chunkIndex) {
                hostChunk = null;
            }
            // When such a host has no bytes downloaded, the loop breaks and the method returns
            // true without downloading.
            if (hostChunk == null || !hostChunk.hasNoBytesDownload()) {
                long currentOffset = downloadChunk.getCurrentOffset();
                long j = downloadChunk.endOffset;
                // The offset this attempt starts from. The byte count added on a retry is measured
                // from it.
                long currentOffset2 = downloadChunk.getCurrentOffset();
                // With a host chunk, the request range runs from the host's current offset to the
                // host's end offset instead of the sub chunk's own.
                if (hostChunk != null) {
                    currentOffset2 = hostChunk.getCurrentOffset();
                    currentOffset = hostChunk.getCurrentOffset();
                    j = hostChunk.endOffset;
                }
                // Set just before download starts, so the error path knows whether partial
                // progress must be accounted for.
                boolean z = false;
                try {
                    try {
                        // Checked before opening, so a stopped task does not open a connection.
                        if (isStopped()) {
                            closeConnection();
                            return false;
                        }
                        HttpConnectionImpl httpConnectionImpl = null;
                        HttpConnection httpConnection = this.downloadInfo.connection;
                        if (httpConnection != null && (httpConnection instanceof HttpConnectionImpl)) {
                            httpConnectionImpl = (HttpConnectionImpl) httpConnection;
                        }
                        // Uses the URL of the request's HttpConnectionImpl when there is one,
                        // otherwise the task URL.
                        String url = this.taskInfo.getUrl();
                        if (httpConnectionImpl != null) {
                            url = httpConnectionImpl.getUrl();
                        }
                        boolean z2 = this.connection != null;
                        this.hasConnection = z2;
                        downloadChunk.hasConnection = z2;
                        try {
                            if (!this.hasConnection) {
                                List<ChunkRange> list = this.taskInfo.chunkRanges;
                                Logger.debug(TAG, "download chunk add range :" + downloadChunk.chunkIndex);
                                // Requests only the ranges between currentOffset and j, as split
                                // over the task's chunk ranges. A failure while opening is only
                                // logged and leaves connection null, which raises error 1022
                                // below.
                                this.connection = Downloader.openConnection(this.taskInfo.downloadId, this.taskInfo.headers, url, DownloadUtils.splitRanges(list, this.taskInfo.chunkCount, currentOffset, j));
                            }
                        } catch (Throwable th2) {
                            DownloadUtils.logThrowable(th2);
                        }
                        if (isStopped()) {
                            closeConnection();
                            return false;
                        } else if (this.connection == null) {
                            throw new DownloadException(1022, new IOException("download can't continue, chunk connection is null"));
                        } else {
                            // The response code is checked only on connections opened here, not on
                            // one passed in.
                            if (!this.hasConnection) {
                                try {
                                    int responseCode = this.connection.getResponseCode();
                                    if (!DownloadUtils.isSuccessCode(responseCode)) {
                                        throw new DownloadException(1002, String.format("Http response error , code is : %s ", String.valueOf(responseCode)));
                                    }
                                } catch (Throwable th3) {
                                    DownloadUtils.logThrowable(th3);
                                }
                            }
                            this.chunkDownloader = new ChunkDownloader(this.taskInfo, this.connection, downloadChunk, this.chunkCallback);
                            if (hostChunk != null) {
                                // Inclusive byte count. For example, current offset 1000 and end
                                // 1999 give 1000 bytes. An end of 0, or one below the current
                                // offset, falls back to the host chunk's own length.
                                long length = hostChunk.getChunkLength(false);
                                if (j != 0 && j >= currentOffset) {
                                    length = (j - currentOffset) + 1;
                                }
                                ChunkDownloader chunkDownloader = this.chunkDownloader;
                                long currentOffset3 = hostChunk.getCurrentOffset();
                                long j2 = hostChunk.endOffset;
                                Logger.debug(ChunkDownloader.TAG, "setChunkOffset before endOffset:" + chunkDownloader.endOffset + " contentLen:" + chunkDownloader.contentLength + " curOffset:" + chunkDownloader.curOffset);
                                chunkDownloader.curOffset = currentOffset3;
                                chunkDownloader.startOffset = currentOffset3;
                                chunkDownloader.endOffset = j2;
                                chunkDownloader.contentLength = length;
                                Logger.debug(ChunkDownloader.TAG, "setChunkOffset after endOffset:" + chunkDownloader.endOffset + " contentLen:" + chunkDownloader.contentLength + " curOffset:" + chunkDownloader.curOffset);
                            }
                            z = true;
                            this.chunkDownloader.download();
                        }
                    } catch (DownloadException e) {
                        // shouldRetry decides between retrying and reporting failure.
                        if (this.chunkCallback.shouldRetry(e)) {
                            long curOffset;
                            if (z) {
                                if (this.chunkDownloader == null) {
                                    this.chunkCallback.onChunkFailed(e);
                                    closeConnection();
                                    return false;
                                }
                                // Bytes written by this attempt. For example, starting at 1000 and
                                // failing at 1500 gives 500. Despite its name, the variable holds
                                // a count, not an offset.
                                curOffset = this.chunkDownloader.curOffset - currentOffset2;
                                // Credits those bytes to the host chunk, or to this chunk when it
                                // has none, and persists the count. A sub chunk without a host is
                                // finished with that count instead.
                                DownloadChunk hostChunk2 = downloadChunk.isSubChunk() ? downloadChunk.getHostChunk() : downloadChunk;
                                if (hostChunk2 != null) {
                                    if (hostChunk2.hasEndOffset()) {
                                        this.downloadManager.updateDownloadedBytes(hostChunk2.downloadId, hostChunk2.getDownloadedBytes(), curOffset);
                                    }
                                    hostChunk2.addDownloadedBytes(curOffset);
                                    this.downloadManager.updateChunkBytes(hostChunk2.downloadId, hostChunk2.chunkIndex, hostChunk2.getDownloadedBytes(), curOffset);
                                } else if (downloadChunk.isSubChunk()) {
                                    this.downloadManager.finishChunk(downloadChunk.downloadId, downloadChunk.chunkIndex, curOffset);
                                }
                            } else {
                                // Nothing was written before download started, so no progress is
                                // credited.
                                curOffset = 0L;
                            }
                            // The callback can still stop retrying. Otherwise the connection is
                            // dropped and the loop reopens from the offsets it has just updated.
                            if (this.chunkCallback.onChunkError(e, curOffset) == RetryResult.STOP) {
                                closeConnection();
                                return false;
                            }
                            downloadChunk.hasConnection = false;
                            closeConnection();
                            continue;
                        } else {
                            this.chunkCallback.onChunkFailed(e);
                            closeConnection();
                            return false;
                        }
                    } catch (Throwable th4) {
                        // A DownloadException raised while logging is reported as a chunk failure.
                        // Any other throwable here ends the chunk quietly with false.
                        try {
                            DownloadUtils.logThrowable(th4);
                        } catch (DownloadException e2) {
                            this.chunkCallback.onChunkFailed(e2);
                        }
                        closeConnection();
                        return false;
                    }
                } catch (Throwable th) {
                    closeConnection();
                    throw th;
                }
                closeConnection();
                return true;
            } else {
                break;
            }
        }
        Logger.debug(TAG, "firstSubChunk.hasNoBytesDownload():" + hostChunk.hasNoBytesDownload());
        return true;
    }

    private int getChunkIndex() {
        return this.chunk.chunkIndex;
    }

    private String getUrl() {
        HttpConnection httpConnection = this.downloadInfo.connection;
        HttpConnectionImpl httpConnectionImpl = null;
        if (httpConnection != null && (httpConnection instanceof HttpConnectionImpl)) {
            httpConnectionImpl = (HttpConnectionImpl) httpConnection;
        }
        String url = this.taskInfo.getUrl();
        return httpConnectionImpl != null ? httpConnectionImpl.getUrl() : url;
    }

    private void closeConnection() {
        if (this.connection != null) {
            this.connection.release();
            this.connection = null;
        }
    }

    private boolean isStopped() {
        return this.paused || this.canceled;
    }

    /**
     * The flag also stops run and downloadChunkInner between steps, even when no ChunkDownloader
     * exists yet.
     */
    public final void pause() {
        this.paused = true;
        if (this.chunkDownloader != null) {
            this.chunkDownloader.pause();
        }
    }


    public final void cancel() {
        this.canceled = true;
        if (this.chunkDownloader != null) {
            this.chunkDownloader.cancel();
        }
    }

    @Override // java.lang.Runnable
    @SuppressLint({"DefaultLocale"})
    public void run() {
        // Priority 10 is Android's background thread priority.
        Process.setThreadPriority(10);
        this.currentChunk = this.chunk;
        try {
            while (true) {
                this.currentChunk.setChunkRunnable(this);
                // A false result ends the whole runnable, so no later chunks are fetched.
                if (!downloadChunkInner(this.currentChunk)) {
                    this.currentChunk.setRunning(false);
                    return;
                }
                this.currentChunk.setRunning(false);
                Logger.debug(TAG, "chunkRunnable " + this.chunk.chunkIndex + " downloaded completed");
                if (isStopped()) {
                    return;
                }
                // Asks for the next chunk by the index of the one just finished. Null means no
                // work is left.
                this.currentChunk = this.chunkCallback.getChunk(this.currentChunk.chunkIndex);
                if (isStopped() || this.currentChunk == null) {
                    return;
                }
                Logger.debug(TAG, "has uncompleted chunk:" + (this.currentChunk != null));
                try {
                    // Short pause before starting the next chunk.
                    Thread.sleep(50L);
                } catch (Throwable th) {
                    ThrowableExtension.printStackTrace(th);
                }
            }
        } finally {
            // Runs on every exit path, so the callback hears of this runnable's end even after an
            // exception.
            if (this.currentChunk != null) {
                this.currentChunk.setRunning(false);
            }
            closeConnection();
            Logger.debug(TAG, "isStoppedStatus paused:" + this.paused + " cancel:" + this.canceled);
            this.chunkCallback.onChunkFinished(this);
        }
    }
}
