/*
 * Keeps a map from download id to DownloadTask and runs the tasks on Downloader's executor when it
 * provides one, or on a shared fixed-size pool otherwise. Adding a task prepares it, records it
 * and submits it. Pausing or cancelling sets the task's status, stops its chunk downloader and
 * every chunk runnable, pulls it from the executor queue and forgets it. Entries whose running
 * flag is false are pruned lazily: on pause, cancel and listing, and after every 500 additions.
 * The map is replaced rather than edited when pruning, and most access goes through this object's
 * monitor.
 */
package com.ss.android.socialbase.downloader.thread;

import android.util.SparseArray;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ss.android.socialbase.downloader.constants.DownloadStatus;
import com.ss.android.socialbase.downloader.downloader.Downloader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Download Task Pool to hold DownloadTask
 */
public final class DownloadTaskPool {
    /**
     * Static and reassigned by every constructor call, so the latest pool created is the one used
     * by all.
     */
    public static ThreadPoolExecutor threadPool;
    /**
     * Additions since the last periodic prune.
     */
    public int taskCount = 0;
    public SparseArray<DownloadTask> tasks = new SparseArray<>();

    public DownloadTaskPool(int poolSize) {
        // Core and maximum sizes are equal, and at most 128 tasks wait in the queue. A submission
        // beyond that is rejected by the executor, and addTask catches and prints the resulting
        // exception.
        threadPool = new ThreadPoolExecutor(
                poolSize,
                poolSize,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue(128),
                new NamedThreadFactory("DownloadThreadPool-cpu-fixed")
        );
        // Lets idle threads end after 60 seconds even below the core size.
        threadPool.allowCoreThreadTimeOut(true);
    }

    /**
     * Removal only dequeues a task that has not started. An external executor that is not a
     * ThreadPoolExecutor is left untouched.
     */
    public static void removeTask(DownloadTask downloadTask) {
        try {
            ExecutorService executorService = Downloader.getExecutorService();
            if (executorService != null) {
                if (executorService instanceof ThreadPoolExecutor) {
                    ((ThreadPoolExecutor) executorService).remove(downloadTask);
                }
            } else {
                threadPool.remove(downloadTask);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    private boolean isTaskActive(int taskId) {
        if (this.tasks == null || this.tasks.size() <= 0) {
            return false;
        }
        DownloadTask downloadTask = this.tasks.get(taskId);
        return downloadTask != null && downloadTask.running.get();
    }

    private void cancelTask(int i) {
        // Prunes before taking the lock. The method is synchronized on the same monitor, so the
        // two steps do not overlap.
        removeInactive();
        synchronized (this) {
            DownloadTask downloadTask = this.tasks.get(i);
            if (downloadTask != null) {
                downloadTask.status = DownloadStatus.CANCELED;
                if (downloadTask.chunkDownloader != null) {
                    downloadTask.chunkDownloader.cancel();
                }
                try {
                    // Iterates over a clone, so runnables added or removed meanwhile do not
                    // disturb the loop.
                    for (ChunkRunnable chunkRunnable : (ArrayList<ChunkRunnable>) downloadTask.chunkRunnables.clone()) {
                        if (chunkRunnable != null) {
                            chunkRunnable.cancel();
                        }
                    }
                } catch (Throwable th) {
                    ThrowableExtension.printStackTrace(th);
                }
                removeTask(downloadTask);
            }
            // The id is removed even when no task was found.
            this.tasks.remove(i);
        }
    }

    private void addTask(DownloadTask downloadTask) {
        // Prepared before it is recorded and submitted.
        downloadTask.prepare();
        synchronized (this) {
            this.tasks.put(downloadTask.downloadInfo.getId(), downloadTask);
        }
        try {
            ExecutorService executorService = Downloader.getExecutorService();
            if (executorService != null) {
                // Any exception from submission, such as a rejection, is only printed. The task
                // then stays in the map until a prune finds it not running.
                executorService.execute(downloadTask);
            } else {
                threadPool.execute(downloadTask);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } catch (OutOfMemoryError e2) {
            ThrowableExtension.printStackTrace(e2);
        }
        // After 500 additions the map is pruned and the counter restarts at 0.
        if (this.taskCount >= 500) {
            removeInactive();
            this.taskCount = 0;
            return;
        }
        this.taskCount++;
    }

    private void pauseTask(int id) {
        removeInactive();
        synchronized (this) {
            DownloadTask downloadTask = this.tasks.get(id);
            if (downloadTask != null) {
                downloadTask.status = DownloadStatus.PAUSED;
                if (downloadTask.chunkDownloader != null) {
                    downloadTask.chunkDownloader.pause();
                }
                try {
                    for (ChunkRunnable chunkRunnable : (ArrayList<ChunkRunnable>) downloadTask.chunkRunnables.clone()) {
                        if (chunkRunnable != null) {
                            chunkRunnable.pause();
                        }
                    }
                } catch (Throwable th) {
                    ThrowableExtension.printStackTrace(th);
                }
                // As with cancel, only a task still queued is removed from the executor. A running
                // task stops through its paused runnables.
                removeTask(downloadTask);
            }
            this.tasks.remove(id);
        }
    }

    /**
     * remove inactive download task
     */
    public final synchronized void removeInactive() {
        // Builds a new map holding only tasks whose running flag is set and swaps it in, instead
        // of deleting entries while iterating.
        SparseArray<DownloadTask> sparseArray = new SparseArray<>();
        int size = this.tasks.size();
        for (int i = 0; i < size; i++) {
            int id = this.tasks.keyAt(i);
            DownloadTask downloadTask = this.tasks.get(id);
            if (downloadTask.running.get()) {
                sparseArray.put(id, downloadTask);
            }
        }
        this.tasks = sparseArray;
    }

    public final synchronized List<Integer> getTaskIds() {
        // Reentrant on the same monitor, so the ids returned belong only to tasks still running.
        removeInactive();
        List<Integer> arrayList = new ArrayList<>();
        int i = 0;
        while (i < this.tasks.size()) {
            DownloadTask downloadTask = this.tasks.get(this.tasks.keyAt(i));
            if (downloadTask != null) {
                arrayList.add(Integer.valueOf(downloadTask.downloadInfo.getId()));
            }
            i++;
        }
        return arrayList;
    }
}
