/*
 * Runs download tasks on executors and tracks them in a DownloadTaskPool keyed by task id, so they
 * can later be queried, paused or cancelled. startTask wraps a task in a DownloadRunnable,
 * registers it in the pool and submits it. pauseTask and cancelTask look the runnable up, stop its
 * runner and chunk runnables, recycle it and drop it from the pool. The pool field is static, so
 * every instance uses the pool built by the most recent constructor call.
 */
package com.ss.android.socialbase.downloader.impls;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ss.android.socialbase.downloader.constants.RunStatus;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.thread.ChunkRunnable;
import com.ss.android.socialbase.downloader.thread.DownloadRunnable;
import com.ss.android.socialbase.downloader.thread.DownloadTaskPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public final class ExecutorDownloadCache extends LocalDownloadStore {
    private static DownloadTaskPool executorPool;

    /**
     * The pool is sized from Downloader.getThreadCount(). Constructing another instance replaces
     * the shared pool, so tasks registered in the old pool can no longer be found.
     */
    public ExecutorDownloadCache() {
        int threadCount = Downloader.getThreadCount();
        executorPool = new DownloadTaskPool(threadCount);
    }

    /**
     * Blocks until every callable has finished on the network executor. If there is no network
     * executor, the list is not run at all.
     */
    public static void invokeAllTasks(List<Callable<Object>> list) throws InterruptedException {
        ExecutorService executorService = Downloader.getNetworkExecutor();
        if (executorService != null) {
            executorService.invokeAll(list);
        }
    }

    @Override
    public final boolean isRunning(int id) {
        // A missing or empty map means nothing is running. Otherwise the id must map to a runnable
        // whose running flag is set.
        DownloadTaskPool downloadTaskPool = executorPool;
        if (downloadTaskPool.tasks == null || downloadTaskPool.tasks.size() <= 0) {
            return false;
        }
        DownloadRunnable downloadRunnable = downloadTaskPool.tasks.get(id);
        return downloadRunnable != null && downloadRunnable.running.get();
    }

    @Override
    protected final void cancelTask(int id) {
        if (executorPool != null) {
            DownloadTaskPool downloadTaskPool = executorPool;
            downloadTaskPool.removeInactive();
            synchronized (downloadTaskPool) {
                DownloadRunnable downloadRunnable = downloadTaskPool.tasks.get(id);
                if (downloadRunnable != null) {
                    // Marks the runnable cancelled first, then cancels its active runner and each
                    // chunk runnable.
                    downloadRunnable.status = RunStatus.CANCEL;
                    if (downloadRunnable.activeRunner != null) {
                        downloadRunnable.activeRunner.cancel();
                    }
                    try {
                        // Iterates over a copy of the list, so chunk runnables added or removed
                        // meanwhile cannot break the loop. Any error is logged and the method
                        // still goes on to recycle the runnable.
                        for (ChunkRunnable chunkRunnable : (ArrayList<ChunkRunnable>) downloadRunnable.chunkRunnables.clone()) {
                            if (chunkRunnable != null) {
                                chunkRunnable.cancel();
                            }
                        }
                    } catch (Throwable e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    DownloadTaskPool.recycle(downloadRunnable);
                }
                // The id is removed from the map even when no runnable was found for it.
                downloadTaskPool.tasks.remove(id);
            }
        }
    }

    @Override
    public final void pauseTask(int id) {
        if (executorPool != null) {
            DownloadTaskPool downloadTaskPool = executorPool;
            downloadTaskPool.removeInactive();
            synchronized (downloadTaskPool) {
                DownloadRunnable downloadRunnable = downloadTaskPool.tasks.get(id);
                if (downloadRunnable != null) {
                    // Same sequence as cancelTask, but with PAUSE status and pause() calls. The
                    // runnable is also recycled and removed from the pool.
                    downloadRunnable.status = RunStatus.PAUSE;
                    if (downloadRunnable.activeRunner != null) {
                        downloadRunnable.activeRunner.pause();
                    }
                    try {
                        for (ChunkRunnable chunkRunnable : (ArrayList<ChunkRunnable>) downloadRunnable.chunkRunnables.clone()) {
                            if (chunkRunnable != null) {
                                chunkRunnable.pause();
                            }
                        }
                    } catch (Throwable e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    DownloadTaskPool.recycle(downloadRunnable);
                }
                downloadTaskPool.tasks.remove(id);
            }
        }
    }

    @Override
    public final List<Integer> getAllTaskIds() {
        return executorPool.getTaskIds();
    }

    @Override
    public final void startTask(DownloadTask downloadTask) {
        if (downloadTask == null) {
            return;
        }
        // this.store is inherited from LocalDownloadStore. prepare() runs on the calling thread
        // before the runnable is registered and submitted.
        DownloadRunnable downloadRunnable = new DownloadRunnable(downloadTask, this.store);
        DownloadTaskPool downloadTaskPool = executorPool;
        downloadRunnable.prepare();
        synchronized (downloadTaskPool) {
            // Registered under the pool lock before execution, keyed by the info's id, so
            // isRunning, pauseTask and cancelTask can find it at once.
            downloadTaskPool.tasks.put(downloadRunnable.downloadInfo.getId(), downloadRunnable);
        }
        try {
            // Prefers Downloader's task executor and falls back to the pool's own thread pool.
            // Submit failures, including OutOfMemoryError, are only logged and the runnable stays
            // in the map.
            ExecutorService executorService = Downloader.getTaskExecutor();
            if (executorService != null) {
                executorService.execute(downloadRunnable);
            } else {
                DownloadTaskPool.threadPool.execute(downloadRunnable);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } catch (OutOfMemoryError e2) {
            ThrowableExtension.printStackTrace(e2);
        }
        // Sweeps inactive entries every 501 starts. The counter goes from 0 to 500 over the first
        // 500 starts, the 501st sees 500, prunes and resets to 0, and the sweep repeats on the
        // 1002nd start.
        if (downloadTaskPool.taskCount >= 500) {
            downloadTaskPool.removeInactive();
            downloadTaskPool.taskCount = 0;
            return;
        }
        downloadTaskPool.taskCount++;
    }
}
