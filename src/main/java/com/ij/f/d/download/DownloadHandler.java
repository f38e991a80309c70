/*
 * Runs a single file download and tracks its state. start marks the info as downloading and hands
 * it to a new thread. The replies arrive on the main looper, where the handler sets the final
 * state and calls onEnd once for each reply other than progress.
 */
package com.ij.f.d.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ij.f.d.download.entity.DownloadFileInfo;
import com.ij.f.d.download.state.DownloadState;
import com.ij.f.d.download.task.DownloadTask;

/**
 * Starts one DownloadThread and takes its messages on the main thread: 100 progress, 2 stopped,
 * 3 finished, 4 failed (the exception in obj).
 */
public class DownloadHandler extends Handler {
    public final DownloadFileInfo info;

    public DownloadHandler(DownloadFileInfo info) {
        // Binding to the main looper makes handleMessage and onEnd run on the main thread,
        // whichever thread created the handler.
        super(Looper.getMainLooper());
        this.info = info;
    }

    public final void start(DownloadTask task) {
        // The state is set before the thread starts, so the thread sees it as downloading from its
        // first step.
        info.state = DownloadState.DOWNLOADING;
        new DownloadThread(task, info, this).start();
    }

    @Override
    public void handleMessage(Message msg) {
        // Progress replies only log and return early, so onEnd is not called for them.
        if (msg.what == 100) {
            Log.d("FADDL", info.url + ": " + info.downloadedSize + "/" + info.fileSize);
            return;
        }
        // Any other code, such as 2 (stopped), leaves the state unchanged but still reaches onEnd.
        if (msg.what == 3) {
            info.state = DownloadState.COMPLETED;
        } else if (msg.what == 4) {
            info.state = DownloadState.FAILED;
            // The obj of a failure reply must be a Throwable, or the cast fails.
            Log.e("FADDL", "download failed: " + info.url, (Throwable) msg.obj);
        }
        onEnd();
    }

    /** The download has finished, failed or stopped. */
    protected void onEnd() {
    }
}
