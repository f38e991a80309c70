/*
 * Stores download tasks and their chunks in two SQLite tables, "downloader" and "downloadChunk",
 * through one database that is opened lazily and shared by every instance. Status calls rewrite a
 * few columns of one task row, save inserts or rewrites a whole task row, and the chunk calls
 * insert, delete or update chunk rows by download id and chunk index. loadDownloads reads every
 * task row on Downloader's executor and rewrites some statuses. It then deletes stale tasks and
 * moves re-identified ones in one transaction, fills the caller's maps with tasks and chunk trees,
 * and calls back. save and removeTask hand work to the executor when called on the main thread,
 * markDownloading always does, and the other writes run on the caller's thread; errors are printed
 * and swallowed rather than thrown.
 */
package com.ss.android.socialbase.downloader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ss.android.socialbase.downloader.downloader.DownloadDao;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.downloader.TaskIdResolver;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.i.DownloadUtils;
import com.ss.android.socialbase.downloader.constants.DownloadTableSchema;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Rows in both tables are keyed by "_id", the download id; chunk rows are further told apart by
 * chunkIndex and hostChunkIndex, which the update methods use in their WHERE clauses.
 */
public class SqliteDownloadStore
        implements DownloadDao {
    /**
     * Static and volatile so the double-checked null test in ensureDatabase sees a fully assigned
     * reference from any thread; it stays null while the database cannot be opened, and every
     * public method checks for that before touching it.
     */
    private static volatile SQLiteDatabase database;
    /**
     * Holder of the prepared statements for the "downloader" table, built once in ensureDatabase
     * together with the database; the chunk holder below is built the same way for
     * "downloadChunk".
     */
    private TableStatements downloaderStatements;
    private TableStatements chunkStatements;

    /**
     * Must run before any database access; the outer null test avoids taking the class lock on
     * every call, and the inner test stops two threads that both saw null from opening twice.
     */
    private void ensureDatabase() {
        if (database == null)
            synchronized (SqliteDownloadStore.class) {
                if (database == null)
                    try {
                        // If opening throws, the exception is printed and database stays null, so
                        // the next call to any method tries again instead of failing for good.
                        database = DatabaseHelper
                                .getInstance()
                                .getWritableDatabase();
                        // database is assigned before these holders are built, so a failure here
                        // can leave database set while the holders are null; that is why callers
                        // test the holders for null separately.
                        downloaderStatements =
                                new TableStatements(database, "downloader", DownloadTableSchema.DOWNLOADER_COLUMNS, DownloadTableSchema.DOWNLOADER_KEY_COLUMNS);
                        chunkStatements =
                                new TableStatements(database, "downloadChunk", DownloadTableSchema.CHUNK_COLUMNS, DownloadTableSchema.CHUNK_KEY_COLUMNS);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
            }
    }

    private void loadAll() {
        loadDownloads(null, null, null, null);
    }

    /**
     * Tasks that survive the load are put into existingTasks and their chunk trees into
     * chunkSnapshot, both under resouceLock so readers holding that lock never see a half-filled
     * map. callback.onFinished runs after the stored rows have been rewritten and the maps filled,
     * even when the query fails.
     */
    public final void loadDownloads(final Object resouceLock, final SparseArray<DownloadInfo> existingTasks, final SparseArray<List<DownloadChunk>> chunkSnapshot, final LoadCallback callback) {
        try {
            Runnable loader =
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Runs on the executor thread, so the database is opened there; if it
                            // cannot be opened the callback is not invoked.
                            ensureDatabase();
                            if(database == null)
                                return;
                            Cursor cursor = null;
                            TaskIdResolver resolver = Downloader.getTaskIdResolver();
                            // Ids of rows to delete, and tasks whose id changed keyed by their old
                            // id; both are applied in one transaction by saveTasks after the
                            // cursor is closed.
                            List<Integer> staleIds = new ArrayList<>();
                            SparseArray<DownloadInfo> resolved = new SparseArray<>();
                            try {
                                cursor = database.rawQuery("SELECT * FROM downloader", null);
                                while (true) {
                                    if (!cursor.moveToNext()) {
                                        break;
                                    }
                                    DownloadInfo task = new DownloadInfo(cursor);
                                    int status = task.getStatus();
                                    // A row with status 2 and curBytes 100 counts as interrupted,
                                    // while a row with status 1 and curBytes 0 does not and keeps
                                    // status 1. The same holds for any status not listed here,
                                    // such as -3 or -2.
                                    boolean interrupted =
                                            status == 4 ||
                                                    status == 3 ||
                                                    status == -1 ||
                                                    status == 5 ||
                                                    ((status == 1 || status == 2) && task.getCurBytes() > 0L);

                                    // tasks left unfinished by the previous run get status -5
                                    if (interrupted) {
                                        task.setStatus(-5);
                                    }

                                    // Tested against the status after the rewrite above. A row
                                    // left at status 1 with no bytes is stale; a row at -3 is
                                    // stale only when savePath/name no longer exists on disk, and
                                    // it skips the isFileValid test. Example: status 2 with
                                    // curBytes 0 stays 2, so it is judged by isFileValid alone.
                                    boolean isStale =
                                            TextUtils.isEmpty(task.savePath) ||
                                                    TextUtils.isEmpty(task.name) ||
                                                    (task.getStatus() == -3 &&
                                                            !new File(task.savePath, task.name).exists()) ||
                                                    (task.getStatus() == 1 && task.getCurBytes() <= 0L) ||
                                                    (task.getStatus() != -3 && !task.isFileValid());

                                    if (isStale) {
                                        staleIds.add(task.getId());
                                        continue;
                                    }

                                    // The id is compared before and after resolving so a task is
                                    // recorded for moving only when its id actually differs.
                                    int oldId = task.getId();
                                    // With no resolver the stored id is kept, so the task is not
                                    // moved.
                                    int newId = (resolver != null) ? resolver.resolveId(task.url, task.savePath) : oldId;
                                    // Example: a row stored under 7 that resolves to 12 becomes
                                    // task.id 12 and is put into resolved under key 7, which
                                    // saveTasks uses to delete the old row and find its chunks.
                                    if (newId != oldId) {
                                        task.id = newId;
                                        resolved.put(oldId, task);
                                    }

                                    // The map is keyed by the task's current id, so a moved task
                                    // appears under its new id.
                                    if (existingTasks != null) {
                                        synchronized (resouceLock) {
                                            existingTasks.put(task.getId(), task);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            } finally {
                                if (cursor != null) {
                                    try {
                                        cursor.close();
                                    } catch (Exception e) {
                                        ThrowableExtension.printStackTrace(e);
                                    }
                                }
                                // Called from finally, so stale rows and moved tasks found before
                                // a cursor failure are still written.
                                saveTasks(staleIds, resolved, existingTasks, chunkSnapshot, resouceLock);
                                // Tasks whose isActive returns false are taken out of
                                // existingTasks, and their chunk lists out of chunkSnapshot, after
                                // the chunk trees were built; ids are collected first because
                                // removing from a SparseArray while walking its indexes would
                                // shift them.
                                if (existingTasks != null) {
                                    synchronized (resouceLock) {
                                        List<Integer> toClear = new ArrayList<>();
                                        for (int i = 0; i < existingTasks.size(); i++) {
                                            int key = existingTasks.keyAt(i);
                                            // Entries keyed 0 are passed over and stay in the map.
                                            if (key != 0) {
                                                DownloadInfo task = existingTasks.get(key);
                                                if (task != null && !task.isActive()) {
                                                    toClear.add(task.getId());
                                                    chunkSnapshot.remove(task.getId());
                                                }
                                            }
                                        }
                                        for (Integer id : toClear) {
                                            existingTasks.remove(id);
                                        }
                                    }
                                }
                                // Runs last, after the rows are rewritten and the maps are pruned,
                                // so the caller can read both maps as final.
                                if (callback != null) {
                                    callback.onFinished();
                                }
                            }
                        }
                    };
            // With no executor the loader never runs: nothing is read, and callback is not
            // invoked.
            Executor executor = Downloader.getExecutor();
            if(executor != null)
                executor.execute(loader);
        } catch (Throwable t) {
            ThrowableExtension.printStackTrace(t);
        }
    }

    @Override
    public final DownloadInfo markPaused(int id, long curBytes) {
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(4));
        values.put("curBytes", Long.valueOf(curBytes));
        updateDownloaderRow(id, values);
        return null;
    }

    @Override
    public final DownloadInfo markSuccess(int id) {
        ContentValues val = new ContentValues();
        val.put("status", Integer.valueOf(5));
        val.put("isFirstDownload", Integer.valueOf(0));
        updateDownloaderRow(id, val);
        return null;
    }

    @Override
    public final DownloadInfo markError(final int id, long opaqueParam) {
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(-1));
        values.put("curBytes", Long.valueOf(opaqueParam));
        if (opaqueParam > 0L) {
            values.put("isFirstDownload", Integer.valueOf(0));
        }
        updateDownloaderRow(id, values);
        return null;
    }

    @Override
    public final DownloadInfo updateChunkCount(int id, int count) {
        ensureDatabase();
        if(database == null)
            return null;
        // Checks the lock up to eleven times with a 5 ms sleep between checks, at most about 50
        // ms; if the lock is still held the count is not written and no error is reported.
        int countWord = 10;
        while (database.isDbLockedByCurrentThread()) {
            countWord--;
            if (countWord < 0)
                break;
            try {
                Thread.sleep(5L);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        if (!database.isDbLockedByCurrentThread()) {
            try {
                ContentValues v = new ContentValues();
                v.put("chunkCount", Integer.valueOf(count));
                database.update("downloader", v, "_id = ? ", new String[]{Integer.toString(id)});
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return null;
    }

    @Override
    public final DownloadInfo markFailed(int id, long p2) {
        ContentValues vals2 = new ContentValues();
        vals2.put("status", Integer.valueOf(-2));
        vals2.put("curBytes", Long.valueOf(p2));
        updateDownloaderRow(id, vals2);
        return null;
    }

    @Override
    public final boolean removeTask(final int id) {
        if(DownloadUtils.isMainThread()) {
            Executor worker = Downloader.getExecutor();
            if(worker == null)
                return false;
            worker.execute(new Runnable() {
                @Override
                public final void run() {
                    deleteInfo(id);
                    deleteChunks(id);
                }
            });
        } else {
            deleteInfo(id);
            deleteChunks(id);
        }
        return true;
    }

    /**
     * Runs everything in one transaction: stale ids are removed from both tables, moved tasks are
     * re-inserted under their new id with their chunks, and the chunk trees of existingTasks are
     * read into chunkSnapshot. Any exception skips setTransactionSuccessful, so endTransaction
     * rolls all of these writes back together.
     */
    private void saveTasks(List<Integer> removedIds, SparseArray<DownloadInfo> updated, SparseArray<DownloadInfo> existingTasks, SparseArray<List<DownloadChunk>> chunkSnapshot, Object resouceLock) {
        int count = updated.size();
        if (count < 0 || database == null)
            return;
        // Locks on the shared database object so two loads on different instances do not run their
        // transactions at the same time through this method.
        synchronized (database) {
            try {
                database.beginTransaction();
                if (!removedIds.isEmpty()) {
                    // Ids are ints, so the joined text is a plain numeric list such as "3, 7",
                    // giving "_id IN (3, 7)".
                    String deleteClause = TextUtils.join(", ", removedIds);
                    database.delete("downloader", "_id IN (" + deleteClause + ")", null);
                    database.delete("downloadChunk", "_id IN (" + deleteClause + ")", null);
                }

                for (int i = 0; i < count; i++) {
                    int key = updated.keyAt(i);
                    DownloadInfo info = updated.get(key);
                    // The row is deleted under its old id (the SparseArray key) and inserted again
                    // below under info.id, which is the new id set by the loader.
                    database.delete("downloader", "_id = ?", new String[]{String.valueOf(key)});
                    ContentValues cv = new ContentValues();
                    cv.put("_id", Integer.valueOf(info.id));
                    cv.put("url", info.url);
                    cv.put("savePath", info.savePath);
                    cv.put("tempPath", info.tempPath);
                    cv.put("name", info.name);
                    cv.put("chunkCount", Integer.valueOf(info.chunkCount));
                    cv.put("status", Integer.valueOf(info.getStatus()));
                    cv.put("curBytes", Long.valueOf(info.getCurBytes()));
                    cv.put("totalBytes", Long.valueOf(info.totalBytes));
                    cv.put("eTag", info.eTag);
                    cv.put("onlyWifi", Integer.valueOf(info.onlyWifi ? 1 : 0));
                    cv.put("force", Integer.valueOf(info.force ? 1 : 0));
                    cv.put("retryCount", Integer.valueOf(info.retryCount));
                    cv.put("extra", info.extra);
                    cv.put("mimeType", info.mimeType);
                    cv.put("title", info.title);
                    cv.put("notificationEnable", Integer.valueOf(info.notificationEnable ? 1 : 0));
                    cv.put("notificationVisibility", Integer.valueOf(info.notificationVisibility));
                    cv.put("isFirstDownload", Integer.valueOf(info.isFirstDownload ? 1 : 0));
                    cv.put("isFirstSuccess", Integer.valueOf(info.isFirstSuccess ? 1 : 0));
                    cv.put("needHttpsToHttpRetry", Integer.valueOf(info.needHttpsToHttpRetry ? 1 : 0));
                    cv.put("downloadTime", Long.valueOf(info.downloadTime));
                    cv.put("packageName", info.packageName);
                    cv.put("md5", info.md5);
                    cv.put("retryDelay", Integer.valueOf(info.retryDelay ? 1 : 0));
                    cv.put("curRetryTime", Integer.valueOf(info.curRetryTime));
                    cv.put("retryDelayStatus", Integer.valueOf(info.retryDelayStatus - 1));
                    cv.put("defaultHttpServiceBackUp", Integer.valueOf(info.defaultHttpServiceBackUp ? 1 : 0));
                    cv.put("chunkRunnableReuse", Integer.valueOf(info.chunkRunnableReuse ? 1 : 0));
                    database.insert("downloader", (String)null, cv);

                    // Chunks are moved only for tasks stored with more than one chunk; they are
                    // read by the old id, deleted, and re-inserted with chunk.id set to the new
                    // id, so a task with chunkCount 1 keeps any chunk rows under the old id.
                    if (info.chunkCount > 1) {
                        List<DownloadChunk> chunks = queryChunks(key);
                        int chunkCount2 = chunks.size();
                        if (chunkCount2 > 0) {
                            database.delete("downloadChunk", "_id = ?", new String[]{String.valueOf(key)});
                            for (DownloadChunk chunk : chunks) {
                                chunk.id = info.getId();
                                ContentValues cv2 = new ContentValues();
                                cv2.put("_id", Integer.valueOf(chunk.id));
                                cv2.put("chunkIndex", Integer.valueOf(chunk.chunkIndex));
                                cv2.put("startOffset", Long.valueOf(chunk.startOffset));
                                cv2.put("curOffset", Long.valueOf(chunk.getCurOffset()));
                                cv2.put("endOffset", Long.valueOf(chunk.endOffset));
                                cv2.put("chunkContentLen", Long.valueOf(chunk.contentLength));
                                cv2.put("hostChunkIndex", Integer.valueOf(chunk.getHostChunkIndex()));
                                database.insert("downloadChunk", (String)null, cv2);
                            }
                        }
                    }
                }

                // Both maps are needed; the chunk rows are read inside the open transaction, so
                // they already reflect the deletes and moves made above.
                if (existingTasks != null && chunkSnapshot != null) {
                    synchronized (resouceLock) {
                        int existingCount = existingTasks.size();
                        for (int j = 0; j < existingCount; j++) {
                            DownloadInfo info = existingTasks.valueAt(j);
                            int id = info.getId();
                            // Chunks are read by the task's current id and grouped into host
                            // trees; a task with no chunk rows gets no snapshot entry.
                            List<DownloadChunk> chunk = buildTaskTree(queryChunks(id));
                            if (chunk != null && chunk.size() > 0) {
                                chunkSnapshot.put(id, chunk);
                            }
                        }
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e2) {
                ThrowableExtension.printStackTrace(e2);
            } finally {
                // Ends the transaction in every path; without setTransactionSuccessful having run,
                // ending it rolls back.
                endTransaction();
            }
        }
    }

    @Override
    public final DownloadInfo markReady(final int id, long totalBytes, String eTag, String name) {
        ContentValues vals2 = new ContentValues();
        vals2.put("status", Integer.valueOf(3));
        vals2.put("totalBytes", Long.valueOf(totalBytes));
        vals2.put("eTag", eTag);
        if (!TextUtils.isEmpty(name)) {
            vals2.put("name", name);
        }
        updateDownloaderRow(id, vals2);
        return null;
    }

    @Override
    public final void addChunk(DownloadChunk param) {
        saveChunk(param);
    }

    @Override
    public final void saveChunk(DownloadChunk chunk) {
        ensureDatabase();
        if(database == null)
            return;
        if(chunkStatements == null)
            return;
        SQLiteStatement statement = chunkStatements.insertStatement();
        // Both branches do the same insert; insertChunkRow already catches its own exceptions, so
        // the extra try here only covers the call itself.
        if (database.isDbLockedByCurrentThread()) {
            insertChunkRow(chunk, statement);
        } else {
            try {
                insertChunkRow(chunk, statement);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Copies one task from another DownloadDao into this store: the task row is saved (queued if
     * on the main thread), then all local chunks for the id are deleted and each source chunk and
     * its children are inserted. When the source has no chunk list the local chunks are still
     * deleted.
     */
    public final void restoreTask(int id, DownloadDao restored) {
        try {
            // A null info from the source makes save return false; the chunk copy below still
            // runs.
            save(restored.queryInfo(id));
            List<DownloadChunk> snapshot = restored.queryChunks(id);
            deleteChunks(id);
            if (snapshot == null)
                return;
            for (DownloadChunk chunk : snapshot) {
                if (chunk == null)
                    continue;
                saveChunk(chunk);
                // Children are saved right after their host, one level deep; children of children
                // are not walked.
                if (chunk.hasChildren()) {
                    for (DownloadChunk child : chunk.children) {
                        saveChunk(child);
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public final void deleteChunks(int id) {
        ensureDatabase();
        if(database == null)
            return;
        if(chunkStatements == null)
            return;
        SQLiteStatement statement = chunkStatements.deleteStatement();
        if (database.isDbLockedByCurrentThread()) {
            deleteRowById(id, statement);
        } else {
            try {
                deleteRowById(id, statement);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    public final boolean save(final DownloadInfo info) {
        ensureDatabase();
        if(info == null || database == null)
            return false;
        if(DownloadUtils.isMainThread()) {
            Executor worker = Downloader.getExecutor();
            if(worker == null)
                return false;
            worker.execute(new Runnable() {
                @Override
                public final void run() {
                    saveOrUpdateInfo(info);
                }
            });
        } else
            saveOrUpdateInfo(info);
        return true;
    }

    @Override
    public final DownloadInfo getInfo(int param) {
        return null;
    }

    @Override
    public final DownloadInfo markDownloading(final int id) {
        Executor worker = Downloader.getExecutor();
        if(worker != null)
            worker.execute(new Runnable() {
                @Override
                public final void run() {
                    ContentValues vals2 = new ContentValues();
                    vals2.put("status", Integer.valueOf(1));
                    updateDownloaderRow(id, vals2);
                }
            });
        return null;
    }

    /**
     * Returns true once the delete has run, also when no row matched, since the row count is not
     * checked; false when the database or the statement holder is missing.
     */
    public final boolean deleteInfo(int downloadId) {
        ensureDatabase();
        if(database == null)
            return false;
        if(downloaderStatements == null)
            return false;
        SQLiteStatement statement = downloaderStatements.deleteStatement();
        if (database.isDbLockedByCurrentThread()) {
            deleteRowById(downloadId, statement);
            return true;
        } else {
            try {
                deleteRowById(downloadId, statement);
                return true;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return false;
    }

    @Override
    public final List<DownloadInfo> findByName(String param) {
        return null;
    }

    @Override
    public final void onInfoDeleted(DownloadInfo param) {
    }

    /**
     * Binds the id as the statement's first parameter, so the prepared delete must have exactly
     * one placeholder for the id.
     */
    private static void deleteRowById(int id, SQLiteStatement statement) {
        if(statement == null)
            return;
        try {
            // The statement object is shared, so bind and execute are done under its lock to keep
            // another thread from rebinding between them.
            synchronized (statement) {
                statement.bindLong(1, id);
                statement.execute();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public final void updateChunkCurOffset(int id, int chunkIndex, int hostChunkIndex, long curOffset) {
        ensureDatabase();
        if (id == 0 || chunkIndex < 0 || hostChunkIndex < 0 || curOffset < 0L || database == null || chunkStatements == null)
            return;
        SQLiteStatement stmt = chunkStatements.updateStatement();
        if (database.isDbLockedByCurrentThread()) {
            updateChunkCurOffset(id, chunkIndex, hostChunkIndex, curOffset, stmt);
        } else {
            try {
                updateChunkCurOffset(id, chunkIndex, hostChunkIndex, curOffset, stmt);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    public final List<DownloadChunk> queryChunks(int id) {
        List<DownloadChunk> chunks = new ArrayList<>();
        ensureDatabase();
        if (database != null) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s = ?", "downloadChunk", "_id"), new String[]{Integer.toString(id)});
                while (true) {
                    if (!cursor.moveToNext())
                        break;
                    chunks.add(new DownloadChunk(cursor));
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        }
        return chunks;
    }

    @Override
    public final void updateChunkOffset(int id, int chunkIndex, long curOffset) {
        ensureDatabase();
        if (id == 0 || chunkIndex < 0 || curOffset < 0L || database == null || chunkStatements == null)
            return;
        SQLiteStatement stmt = chunkStatements.updateStatement();
        if (database.isDbLockedByCurrentThread()) {
            updateChunkOffset(id, chunkIndex, curOffset, stmt);
        } else {
            try {
                updateChunkOffset(id, chunkIndex, curOffset, stmt);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Binds all task columns with bindTo and inserts under the statement's lock, so concurrent
     * inserts cannot mix their bound values.
     */
    private static void insertInfoRow(DownloadInfo info, SQLiteStatement stmt) {
        if (info == null)
            return;
        if(stmt == null)
            return;
        try {
            synchronized (stmt) {
                info.bindTo(stmt);
                stmt.executeInsert();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Chunk counterpart of insertInfoRow: bindTo plus executeInsert under the statement lock.
     */
    private static void insertChunkRow(DownloadChunk chunk, SQLiteStatement stmt) {
        if (chunk == null)
            return;
        if(stmt == null)
            return;
        try {
            synchronized (stmt) {
                chunk.bindTo(stmt);
                stmt.executeInsert();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public final void updateChunkIndex(int id, int chunkIndex, int hostChunkIndex, int resultCode) {
        ensureDatabase();
        if (id == 0 || hostChunkIndex < 0 || resultCode == chunkIndex || resultCode < 0 || database == null || chunkStatements == null)
            return;
        SQLiteStatement stmt = chunkStatements.updateStatement();
        if (database.isDbLockedByCurrentThread()) {
            updateChunkIndex(id, chunkIndex, hostChunkIndex, resultCode, stmt);
        } else {
            try {
                updateChunkIndex(id, chunkIndex, hostChunkIndex, resultCode, stmt);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    private static void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Shared by the status methods: updates only the columns present in val for the row with this
     * id.
     */
    private void updateDownloaderRow(final int id, ContentValues val) {
        ensureDatabase();
        if(database == null)
            return;
        // Example: countdown starts at 10 and sleeps while it is 9 down to 0, so at most ten 5 ms
        // sleeps happen before the loop breaks at -1.
        int countdown = 10;
        while (database.isDbLockedByCurrentThread()) {
            countdown--;
            if (countdown < 0)
                break;
            try {
                Thread.sleep(5L);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        // If this thread still holds the lock after the wait, the update is dropped without an
        // error.
        if (database.isDbLockedByCurrentThread())
            return;
        try {
            database.update("downloader", val, "_id = ? ", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    // Attaches every non-host chunk to its host chunk and returns the host chunks,
    // or the original list when no host chunk is present.
    private static List<DownloadChunk> buildTaskTree(List<DownloadChunk> chunks) {
        // Chunks may arrive in any order; a child whose host has not been seen yet is parked in
        // adoption under its host index and attached when that host turns up.
        SparseArray<DownloadChunk> hostChunks = new SparseArray<>();
        SparseArray<List<DownloadChunk>> adoption = new SparseArray<>();
        for (DownloadChunk hostChunk : chunks) {
            if (hostChunk == null)
                continue;
            if (hostChunk.isHost()) {
                hostChunks.put(hostChunk.chunkIndex, hostChunk);
                // When a host appears, any parked children become its children list, replacing
                // whatever list it had.
                List<DownloadChunk> dependents = adoption.get(hostChunk.chunkIndex);
                if (dependents != null) {
                    for (DownloadChunk dependent : dependents) {
                        dependent.setHost(hostChunk);
                    }
                    hostChunk.children = dependents;
                }
            } else {
                DownloadChunk hostChunk2 = hostChunks.get(hostChunk.getHostChunkIndex());
                if (hostChunk2 != null) {
                    List<DownloadChunk> dependents = hostChunk2.children;
                    if (dependents == null) {
                        dependents = new ArrayList<>();
                        hostChunk2.children = dependents;
                    }
                    hostChunk.setHost(hostChunk2);
                    dependents.add(hostChunk);
                } else {
                    // Children whose host never appears stay parked and are left out of the
                    // returned tree.
                    List<DownloadChunk> dependents = adoption.get(hostChunk.getHostChunkIndex());
                    if (dependents == null) {
                        dependents = new ArrayList<>();
                        adoption.put(hostChunk.getHostChunkIndex(), dependents);
                    }
                    dependents.add(hostChunk);
                }
            }
        }
        List<DownloadChunk> tree = new ArrayList<>();
        // SparseArray keeps keys sorted, so hosts come out in ascending chunkIndex order; a second
        // host with the same index replaces the first.
        for (int i = 0; i < hostChunks.size(); i++) {
            tree.add(hostChunks.get(hostChunks.keyAt(i)));
        }
        // Example: with no host chunk at all, tree is empty and the flat input list is returned as
        // it was.
        if (!tree.isEmpty()) {
            chunks = tree;
        }
        return chunks;
    }

    @Override
    public final DownloadInfo queryInfo(final int id) {
        ensureDatabase();
        if(database == null)
            return null;
        Cursor c = null;
        try {
            Cursor c2 = database.rawQuery(String.format("SELECT * FROM %s WHERE %s = ?", "downloader", "_id"), new String[]{Integer.toString(id)});
            c = c2;
            if (!c.moveToNext()) {
                return null;
            }
            DownloadInfo downloadInfo = new DownloadInfo(c);
            return downloadInfo;
        } catch (Exception e2) {
            ThrowableExtension.printStackTrace(e2);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e3) {
                    ThrowableExtension.printStackTrace(e3);
                }
            }
        }
        return null;
    }

    @Override
    public final List<DownloadInfo> findByUrl(String param) {
        return null;
    }

    private void insertInfo(DownloadInfo info) {
        ensureDatabase();
        if(database == null)
            return;
        if(downloaderStatements == null)
            return;
        if (database.isDbLockedByCurrentThread()) {
            insertInfoRow(info, downloaderStatements.insertStatement());
        } else {
            try {
                insertInfoRow(info, downloaderStatements.insertStatement());
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Synchronized on this instance so the existence check and the insert or update are not
     * interleaved with another save on the same object.
     */
    private synchronized void saveOrUpdateInfo(final DownloadInfo info) {
        if (info == null)
            return;
        // hasInfo returns false on a query failure, which sends the task down the insert path.
        boolean update = hasInfo(info.getId());
        if (!update) {
            ensureDatabase();
            if(database == null)
                return;
            if(downloaderStatements == null)
                return;
            SQLiteStatement stmt = downloaderStatements.insertStatement();
            if (database.isDbLockedByCurrentThread()) {
                insertInfoRow(info, stmt);
            } else {
                try {
                    insertInfoRow(info, stmt);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        } else {
            // Updates the whole task row with the prepared update statement; this branch relies on
            // the database already opened by the hasInfo query.
            if(downloaderStatements == null)
                return;
            SQLiteStatement stmt = downloaderStatements.updateStatement();
            if (database.isDbLockedByCurrentThread()) {
                updateInfoRow(info, stmt);
            } else {
                try {
                    updateInfoRow(info, stmt);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    /**
     * bindTo fills the column parameters; the id for the WHERE clause then goes in the parameter
     * right after idBindIndex, so the update statement's placeholders must follow that layout.
     */
    private static void updateInfoRow(DownloadInfo info, SQLiteStatement stmt) {
        if (info == null)
            return;
        if(stmt == null)
            return;
        try {
            synchronized (stmt) {
                info.bindTo(stmt);
                // Binds the task's own id, so the row updated is the one matching info.getId().
                stmt.bindLong(info.idBindIndex + 1, info.getId());
                stmt.execute();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The statement serves here only as a lock shared with the other chunk writers; the change
     * goes through SQLiteDatabase.update on the static database.
     */
    private static void updateChunkIndex(int downId, int fromIdx, int hostId, int toIdx, SQLiteStatement statement) {
        try {
            synchronized (statement) {
                ContentValues vals = new ContentValues();
                vals.put("chunkIndex", Integer.valueOf(toIdx));
                String whereClause = "_id = ? AND chunkIndex = ? AND hostChunkIndex = ?";
                String[] whereArgs = new String[]{Integer.toString(downId), Integer.toString(fromIdx), Integer.toString(hostId)};
                database.update("downloadChunk", vals, whereClause, whereArgs);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Like updateChunkIndex but writes curOffset; the row is matched on all three of download id,
     * chunk index and host chunk index.
     */
    private static void updateChunkCurOffset(int downId, int fromIdx, int hostId, long offset, SQLiteStatement statement) {
        try {
            synchronized (statement) {
                ContentValues vals = new ContentValues();
                vals.put("curOffset", Long.valueOf(offset));
                String whereClause = "_id = ? AND chunkIndex = ? AND hostChunkIndex = ?";
                String[] whereArgs = new String[]{Integer.toString(downId), Integer.toString(fromIdx), Integer.toString(hostId)};
                database.update("downloadChunk", vals, whereClause, whereArgs);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public final DownloadInfo markWaiting(final int id, long param) {
        ContentValues vals = new ContentValues();
        vals.put("status", Integer.valueOf(-3));
        vals.put("curBytes", Long.valueOf(param));
        vals.put("isFirstDownload", Integer.valueOf(0));
        vals.put("isFirstSuccess", Integer.valueOf(0));
        updateDownloaderRow(id, vals);
        return null;
    }

    /**
     * Writes curOffset matched by download id and chunk index only, using the statement purely as
     * a lock.
     */
    private static void updateChunkOffset(int downId, int fromIdx, long offset, SQLiteStatement statement) {
        try {
            synchronized (statement) {
                ContentValues vals = new ContentValues();
                vals.put("curOffset", Long.valueOf(offset));
                String whereClause = "_id = ? AND chunkIndex = ?";
                String[] whereArgs = new String[]{Integer.toString(downId), Integer.toString(fromIdx)};
                database.update("downloadChunk", vals, whereClause, whereArgs);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public final List<DownloadInfo> queryByTitle(String param) {
        return null;
    }

    /**
     * Existence test built on queryInfo; any failure counts as absent.
     */
    private boolean hasInfo(final int id) {
        try {
            return queryInfo(id) != null;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    /**
     * Ends the transaction only if one is open, so it can be called from a finally block even when
     * beginTransaction itself failed.
     */
    private static void endTransaction() {
        try {
            if (database != null && database.inTransaction())
                database.endTransaction();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
