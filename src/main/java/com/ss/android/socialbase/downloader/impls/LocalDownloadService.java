/*
 * Serves download requests inside the current process by splitting them among three collaborators
 * taken from Downloader. Task changes (pause, resume, cancel, retry, stop, restart, record
 * removal) go to the local store, reads of saved task data go to the task DAO, and foreground,
 * listener and config calls go to a service helper chosen by the constructor flag. Each method
 * checks its collaborator for null first, and with it missing a void call does nothing and a query
 * returns null, false or 0. getDownloadedBytes and deleteTaskFile are the only methods that
 * combine several steps: the first merges DAO data, the second pairs file deletion with record
 * removal.
 */
package com.ss.android.socialbase.downloader.impls;

import android.app.Notification;

import com.ss.android.socialbase.downloader.callback.DownloadInfoUpdate;
import com.ss.android.socialbase.downloader.downloader.DownloadService;
import com.ss.android.socialbase.downloader.downloader.DownloadTaskDao;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.downloader.ServiceHelper;
import com.ss.android.socialbase.downloader.task.DownloadTasks;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadListener;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import java.util.List;

/**
 * Holds no mutable state of its own; all three fields are fixed at construction.
 */
public final class LocalDownloadService implements DownloadService  {

    private final LocalDownloadStore localStore ;
    private final DownloadTaskDao taskDao ;
    private final ServiceHelper serviceHelper ;

    /**
     * Uses the main-process service helper, the variant the proxy builds as its local route.
     */
    public LocalDownloadService() {
        this(false) ;
    }
    
    /**
     * independentService selects the independent-process helper instead, so foreground, listener
     * and config calls reach that service.
     */
    public LocalDownloadService(boolean independentService) {
        localStore = Downloader.getLocalStore() ;
        taskDao = Downloader.getTaskDao() ;
        if(!independentService) {
            serviceHelper = Downloader.getServiceHelper() ;
        } else {
            serviceHelper = Downloader.getIndependentServiceHelper() ;
        }
    }
    
    
    @Override
    public final int findDownloadId(String url, String savePath ) {
        return Downloader.getDownloadId(url , savePath) ;
    }

    @Override
    public final List<DownloadInfo> getDownloadInfoList(String url) {
        if(taskDao!=null) {
            return taskDao.getDownloadInfoList(url) ;
        }
        return null ;
    }

    @Override
    public final DownloadInfo getDownloadInfo(int downloadId) {
        return taskDao!=null ? taskDao.getDownloadInfo(downloadId) : null ;
    }

    @Override
    public final void pauseDownload(int downloadId) {
        if(localStore!=null) {
            localStore.pauseDownload(downloadId) ;
        }
    }

    @Override
    public final void startForeground(int notificationId  ,Notification notification ) {
        if(serviceHelper!=null) {
            serviceHelper.startForeground(notificationId ,notification) ;
        }
    }

    @Override
    public final void updateDownloadInfo(int downloadId , DownloadInfoUpdate update) {
        if(localStore!=null) {
            localStore.updateDownloadInfo(downloadId ,update);
        }
    }

    @Override
    public final void addDownloadListener(DownloadListener downloadListener) {
        if(serviceHelper!=null) {
            serviceHelper.addDownloadListener(downloadListener);
        }
    }

    @Override
    public final void cancelDownloads(List<String> urls) {
        if(localStore!=null) {
            localStore.cancelDownloads(urls) ;
        }
    }

    @Override
    public final void setConfig(boolean throttleNetSpeed , boolean downloadEntryEnable ) {
        if(serviceHelper!=null) {
            serviceHelper.setConfig(downloadEntryEnable) ;
        }
    }

    /**
     * The record is removed only after the file deletion succeeds, so a failed deletion leaves the
     * record in place and still returns false.
     */
    @Override
    public final boolean deleteTaskFile(DownloadInfo downloadInfo) {
        if(downloadInfo==null) {
            return false ;
        }
        boolean success = DownloadUtils.deleteTaskFile(downloadInfo.getStatus() ,downloadInfo.savePath, downloadInfo.name);
        if (success) {
            removeTaskRecord(downloadInfo.getId());
        }
        return success ;
    }

    @Override
    public final DownloadInfo findDownloadInfo(String url, String savePath) {
        int downloadId = Downloader.getDownloadId(url, savePath);
        // An id of 0 is treated as "no task" and returns null without querying the DAO.
        return downloadId==0 ? null : taskDao!=null ? taskDao.getDownloadInfo(downloadId) : null ;
    }

    @Override
    public final List<DownloadInfo> getFinishedTasks(String url) {
        return taskDao!=null ? taskDao.getFinishedTasks(url) : null;
    }

    @Override
    public final void pauseAll() {
        if(localStore!=null) {
            localStore.pauseAll() ;
        }
    }

    @Override
    public final void resumeDownload(int downloadId) {
        if(localStore!=null) {
            localStore.resumeDownload(downloadId) ;
        }
    }

    @Override
    public final void removeDownloadListener(DownloadListener downloadListener) {
        if(serviceHelper!=null) {
            serviceHelper.removeDownloadListener(downloadListener);
        }
    }

    @Override
    public final List<DownloadInfo> getDownloadingTasks(String url) {
        return taskDao!=null ? taskDao.getDownloadingTasks(url) : null;
    }

    @Override
    public final boolean isDownloadServiceAlive() {
        return Downloader.isDownloadServiceAlive() ;
    }

    @Override
    public final boolean isDownloading(int downloadId) {
        return localStore!=null ? localStore.isDownloading(downloadId) : false;
    }

    @Override
    public final void stopService() {
    }

    @Override
    public final void retryDownload(int downloadId) {
        if(localStore!=null) {
            localStore.retryDownload(downloadId) ;
        }
    }

    @Override
    public final void cancelDownload(int downloadId) {
        if(localStore!=null) {
            localStore.cancelDownload(downloadId) ;
        }
    }

    /**
     * For chunkCount 0 or 1 the count stored on the task is used. For chunkCount 3 with three
     * chunk rows, the chunk totals are summed; with only two rows recorded the result is 0 rather
     * than a partial sum. A missing DAO or record also gives 0.
     */
    @Override
    public final long getDownloadedBytes(int downloadId) {
        DownloadInfo downloadInfo = taskDao!=null ? taskDao.getDownloadInfo(downloadId) : null;
        if (downloadInfo==null) {
            return 0;
        }
        long downloadedBytes ;
        final int chunkCount = downloadInfo.chunkCount;
        if (chunkCount <= 1) {
            downloadedBytes = downloadInfo.getDownloadedBytes();
        } else {
            // multi-chunk tasks sum the chunks only when every chunk is recorded
            List<DownloadChunk> chunks = taskDao!=null ? taskDao.getDownloadChunks(downloadId) : null ;
            if (chunks != null && chunks.size() == chunkCount) {
                downloadedBytes = DownloadUtils.getTotalDownloadedBytes(chunks);
            } else {
                downloadedBytes = 0;
            }
        }
        return downloadedBytes;
    }

    /**
     * Returns 0 when the DAO or the record is missing, so 0 also stands for an unknown id.
     */
    @Override
    public final int getDownloadStatus(int downloadId) {
        DownloadInfo downloadInfo = taskDao!=null ? taskDao.getDownloadInfo(downloadId) : null;
        return downloadInfo!=null ? downloadInfo.getStatus() : 0;
    }

    @Override
    public final boolean isPaused(int downloadId) {
        return localStore!=null ? localStore.isPaused(downloadId) : false;
    }

    @Override
    public final void removeTaskRecord(int downloadId) {
        if(localStore!=null) {
            localStore.removeTaskRecord(downloadId) ;
        }
    }

    @Override
    public final void removeNotification(int downloadId) {
        if(localStore!=null) {
            localStore.removeNotification(downloadId) ;
        }
    }

    @Override
    public final void stopTask(int downloadId) {
        if(localStore!=null) {
            localStore.stopTask(downloadId) ;
        }
    }

    @Override
    public final void restartTask(int downloadId) {
        if(localStore!=null) {
            localStore.restartTask(downloadId) ;
        }
    }
    
    /**
     * False when the store is missing, the same as for a task that is not complete.
     */
    @Override
    public final boolean isTaskCompleted(int taskId) {
        return localStore!=null ? localStore.isTaskCompleted(taskId) : false ;
    }

    /**
     * Unlike the other service-level calls, this goes to DownloadTasks rather than the service
     * helper held in this object.
     */
    @Override
    public final void startService(int processFlag ) {
        DownloadTasks.startService(processFlag) ;
    }
}
