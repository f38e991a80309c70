/*
 * Keeps download records in a memory cache and mirrors them to a SQLite store, deferring each
 * task's full database write to a handler thread. onDownloadStart saves the info and schedules a
 * message keyed by the task id a few milliseconds later. Once handleMessage runs it, the id joins
 * cachedIds, and from then on that id's progress, chunk and state updates are also written to the
 * database; before that they stay in memory. Pause, completion and cancel drop the pending
 * message, flush the task through dispatchOrPark and remove the id from cachedIds. Reads are
 * served from memory.
 */
package com.ss.android.socialbase.downloader.impls;

import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ss.android.socialbase.downloader.database.LoadCallback;
import com.ss.android.socialbase.downloader.database.SqliteDownloadStore;
import com.ss.android.socialbase.downloader.downloader.DownloadDao;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.downloader.TaskTypeListener;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

public class HandlerDownloadCache implements Handler.Callback, DownloadDao {
    private Handler handler;
    /**
     * The thread parked in dispatchOrPark while waiting for the handler thread; handleMessage
     * unparks it and clears the field. It is volatile because it is written and read on different
     * threads.
     */
    private volatile Thread workerThread;
    public final DownloadMemoryCache memoryCache = new DownloadMemoryCache();
    public final SqliteDownloadStore dbCache = new SqliteDownloadStore();
    /**
     * Ids whose deferred write has run on the handler thread; only these ids get later updates
     * written to the database. The list is synchronized because the handler thread adds to it
     * while download threads read and remove.
     */
    private final List<Integer> cachedIds = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Holds the id the handler thread is writing right now, or 0 when it is idle. dispatchOrPark
     * compares against it to decide whether to wait.
     */
    private final AtomicInteger pendingWhat = new AtomicInteger();
    /**
     * Set by the load callback; reportCachedTasks does nothing until it is true.
     */
    boolean loaded = false;

    public HandlerDownloadCache() {
        // Starts loading stored downloads into the memory cache's info and chunk collections. When
        // loading ends, the callback marks the cache loaded and reports cached tasks of the
        // registered types.
        this.dbCache.loadDownloads(this.memoryCache, this.memoryCache.downloadInfos, this.memoryCache.chunkLists, new LoadCallback() {
            @Override
            public final void onLoaded() {
                HandlerDownloadCache.this.loaded = true;
                HandlerDownloadCache.this.reportCachedTasks();
            }
        });
    }

    private void initHandler() {
        // Creates the handler thread on first use, checking again under the class lock so two
        // callers cannot both start one. The handler delivers its messages to handleMessage on
        // that thread.
        if (this.handler == null) {
            synchronized (HandlerDownloadCache.class) {
                if (this.handler == null) {
                    HandlerThread handlerThread = new HandlerThread("DefaultDownloadCache");
                    handlerThread.start();
                    this.handler = new Handler(handlerThread.getLooper(), this);
                }
            }
        }
    }

    private void initDbCache() {
        this.dbCache.loadDownloads(this.memoryCache, this.memoryCache.downloadInfos, this.memoryCache.chunkLists, new LoadCallback() {
            @Override
            public final void onLoaded() {
                HandlerDownloadCache.this.loaded = true;
                HandlerDownloadCache.this.reportCachedTasks();
            }
        });
    }

    // Ids whose data has already been written to the database by the handler thread.
    private boolean isCached(int id) {
        return this.cachedIds != null && this.cachedIds.size() > 0 && this.cachedIds.contains(Integer.valueOf(id));
    }

    // Writes the task to the database right away, or, if the handler thread is writing it now,
    // waits for it to finish and returns false.
    private boolean dispatchOrPark(int id) {
        initHandler();
        if (this.handler != null) {
            // Removing the queued message for this id keeps the handler from running that deferred
            // write after this call.
            this.handler.removeMessages(id);
        }
        // When the handler is not on this id (pendingWhat is 0 or another id), restoreTask runs
        // here on the calling thread. Returning true tells the caller no extra save is needed.
        if (this.pendingWhat.get() != id) {
            this.dbCache.restoreTask(id, this.memoryCache);
            return true;
        }
        // Otherwise this thread registers itself, queues message 100 behind the running write and
        // parks. handleMessage unparks it after the running write or at message 100, and false
        // makes the caller save the latest info itself.
        this.workerThread = Thread.currentThread();
        if (this.handler != null) {
            this.handler.sendEmptyMessage(100);
        }
        LockSupport.park();
        return false;
    }

    @Override
    public final DownloadInfo onDownloadStart(int id) {
        DownloadInfo downloadInfo = this.memoryCache.onDownloadStart(id);
        // The new state is saved at once, and the full write is scheduled 5 ms later on the
        // handler thread, with the message's what set to the task id.
        this.dbCache.save(downloadInfo);
        initHandler();
        if (this.handler != null) {
            this.handler.sendEmptyMessageDelayed(id, 5L);
        }
        return downloadInfo;
    }

    @Override
    public final DownloadInfo updateChunkCount(int id, int chunkCount) {
        DownloadInfo downloadInfo = this.memoryCache.updateChunkCount(id, chunkCount);
        // Like the other update methods, this writes to the database only once the deferred write
        // has run for this id; before that only memory changes.
        if (isCached(id)) {
            this.dbCache.save(downloadInfo);
        }
        return downloadInfo;
    }

    @Override
    public final DownloadInfo updateProgress(int id, long curBytes) {
        DownloadInfo downloadInfo = this.memoryCache.updateProgress(id, curBytes);
        if (isCached(id)) {
            this.dbCache.save(downloadInfo);
        }
        return downloadInfo;
    }

    @Override
    public final DownloadInfo onDownloadConnected(int id, long totalBytes, String eTag, String fileName) {
        DownloadInfo downloadInfo = this.memoryCache.onDownloadConnected(id, totalBytes, eTag, fileName);
        if (isCached(id)) {
            this.dbCache.save(downloadInfo);
        }
        return downloadInfo;
    }

    @Override
    public final void updateSubChunkOffset(int id, int chunkIndex, int subIndex, long offset) {
        // Sub-chunk offsets go only to the database, and only for cached ids.
        if (isCached(id)) {
            this.dbCache.updateSubChunkOffset(id, chunkIndex, subIndex, offset);
        }
    }

    @Override
    public final void updateChunkOffset(int id, int chunkIndex, long offset) {
        this.memoryCache.updateChunkOffset(id, chunkIndex, offset);
        if (isCached(id)) {
            this.dbCache.updateChunkOffset(id, chunkIndex, offset);
        }
    }

    @Override
    public final void addChunk(DownloadChunk downloadChunk) {
        // Chunks are saved to both stores at once, whether or not the id is cached.
        this.memoryCache.addChunk(downloadChunk);
        this.dbCache.saveChunk(downloadChunk);
    }

    @Override
    public final void updateChunkIndex(int id, int chunkIndex, int subIndex, int newIndex) {
        // Goes straight to the database, with no cachedIds check and no memory update.
        this.dbCache.updateChunkIndex(id, chunkIndex, subIndex, newIndex);
    }

    @Override
    public final DownloadInfo getDownloadInfo(int id) {
        return this.memoryCache.getDownloadInfo(id);
    }

    @Override
    public final DownloadInfo onDownloadPaused(int id, long curBytes) {
        DownloadInfo downloadInfo = this.memoryCache.onDownloadPaused(id, curBytes);
        // If dispatchOrPark had to wait, the paused info is saved here. Removing the id afterwards
        // stops later updates from reaching the database until the next start.
        if (!dispatchOrPark(id)) {
            this.dbCache.save(downloadInfo);
        }
        this.cachedIds.remove(Integer.valueOf(id));
        return downloadInfo;
    }

    @Override
    public final List<DownloadChunk> getChunks(int id) {
        return this.memoryCache.getChunks(id);
    }

    @Override
    public final void removeChunks(int id) {
        this.memoryCache.removeChunks(id);
        if (isCached(id)) {
            this.dbCache.deleteChunks(id);
        }
    }

    @Override
    public final DownloadInfo onDownloadPrepared(int id) {
        DownloadInfo downloadInfo = this.memoryCache.onDownloadPrepared(id);
        if (isCached(id)) {
            this.dbCache.save(downloadInfo);
        }
        return downloadInfo;
    }

    @Override
    public final DownloadInfo onDownloadCompleted(int id, long totalBytes) {
        DownloadInfo downloadInfo = this.memoryCache.onDownloadCompleted(id, totalBytes);
        if (!dispatchOrPark(id)) {
            this.dbCache.save(downloadInfo);
        }
        this.cachedIds.remove(Integer.valueOf(id));
        return downloadInfo;
    }

    @Override
    public final void syncChunk(DownloadChunk downloadChunk) {
        this.dbCache.saveChunk(downloadChunk);
    }

    @Override
    public final void syncDownloadInfo(DownloadInfo downloadInfo) {
        isCached(downloadInfo.getId());
    }

    @Override
    public final DownloadInfo onDownloadRetry(int id) {
        DownloadInfo downloadInfo = this.memoryCache.onDownloadRetry(id);
        if (isCached(id)) {
            this.dbCache.save(downloadInfo);
        }
        return downloadInfo;
    }

    @Override
    public final boolean removeDownloadInfo(int id) {
        // Deletes the task from the database first, then returns whether the memory cache held the
        // info.
        this.dbCache.removeTask(id);
        return this.memoryCache.removeDownloadInfo(id);
    }

    @Override
    public final boolean updateDownloadInfo(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return false;
        }
        boolean updated = this.memoryCache.updateDownloadInfo(downloadInfo);
        // An info unknown to memory (updated is false) is still saved to the database. A known one
        // is saved only when its id is cached.
        if (!updated || isCached(downloadInfo.getId())) {
            this.dbCache.save(downloadInfo);
        }
        return updated;
    }

    @Override
    public final List<DownloadInfo> getDownloadInfos(String url) {
        return this.memoryCache.getDownloadInfos(url);
    }

    @Override
    public final List<DownloadInfo> getFailedDownloadInfos(String type) {
        return this.memoryCache.getFailedDownloadInfos(type);
    }

    @Override
    public final List<DownloadInfo> getSuccessfulDownloadInfos(String type) {
        return this.memoryCache.getSuccessfulDownloadInfos(type);
    }

    @Override
    public final DownloadInfo onDownloadCanceled(int id, long curBytes) {
        DownloadInfo downloadInfo = this.memoryCache.onDownloadCanceled(id, curBytes);
        if (!dispatchOrPark(id)) {
            this.dbCache.save(downloadInfo);
        }
        this.cachedIds.remove(Integer.valueOf(id));
        return downloadInfo;
    }

    private DownloadMemoryCache getMemoryCache() {
        return this.memoryCache;
    }

    private SqliteDownloadStore getDbCache() {
        return this.dbCache;
    }

    public final void reportCachedTasks() {
        // Hands the listener each loaded info whose taskType is in its type list, skipping key 0.
        // It returns early if loading has not finished, there is no listener, or the type list or
        // the result is empty.
        if (!this.loaded) {
            return;
        }
        SparseArray<DownloadInfo> sparseArray = this.memoryCache.downloadInfos;
        if (sparseArray == null) {
            return;
        }
        TaskTypeListener taskTypeListener = Downloader.getTaskTypeListener();
        if (taskTypeListener == null) {
            return;
        }
        List<String> taskTypes = taskTypeListener.getTaskTypes();
        if (taskTypes.isEmpty()) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        // Holds the memory cache's lock while reading the sparse array.
        synchronized (this.memoryCache) {
            for (int i = 0; i < sparseArray.size(); i++) {
                int keyAt = sparseArray.keyAt(i);
                if (keyAt != 0) {
                    DownloadInfo downloadInfo = sparseArray.get(keyAt);
                    if (downloadInfo != null && taskTypes.contains(downloadInfo.taskType)) {
                        arrayList.add(downloadInfo);
                    }
                }
            }
        }
        if (arrayList.isEmpty()) {
            return;
        }
        taskTypeListener.onCachedTasksLoaded(arrayList);
    }

    // A message with a task id writes that task to the database; message 100 only wakes the waiting thread.
    @Override
    public boolean handleMessage(Message message) {
        int what = message.what;
        try {
            if (what != 100) {
                try {
                    // pendingWhat is set before the write, so a concurrent dispatchOrPark for this
                    // id waits instead of writing alongside it.
                    this.pendingWhat.set(what);
                    this.dbCache.restoreTask(what, this.memoryCache);
                    // The id is added only after restoreTask returns normally. On SQLiteException
                    // it stays uncached, so its updates remain memory-only.
                    this.cachedIds.add(Integer.valueOf(what));
                } catch (SQLiteException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            if (what != 100) {
                this.pendingWhat.set(0);
            }
            if (this.workerThread != null) {
                LockSupport.unpark(this.workerThread);
                this.workerThread = null;
            }
            // Returning false lets Handler go on to its own handleMessage.
            return false;
        } catch (Throwable th) {
            // Resetting pendingWhat and unparking in this path too means a waiting caller is
            // released even if the write throws something other than SQLiteException.
            if (what != 100) {
                this.pendingWhat.set(0);
            }
            if (this.workerThread != null) {
                LockSupport.unpark(this.workerThread);
                this.workerThread = null;
            }
            throw th;
        }
    }
}
