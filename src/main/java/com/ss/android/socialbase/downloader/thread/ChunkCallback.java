/*
 * Callbacks that a ChunkRunnable uses to decide on retries, to fetch its next chunk, and to report
 * chunk errors, failures and completion.
 */
package com.ss.android.socialbase.downloader.thread;

import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.DownloadChunk;

public interface ChunkCallback {
    boolean canRetry(long j);

    DownloadChunk getChunk(int i);

    int onChunkError(DownloadException downloadException, long j);

    void onChunkFailed(DownloadException downloadException);

    void onChunkFinished(ChunkRunnable chunkRunnable);

    boolean shouldRetry(DownloadException downloadException);
}
