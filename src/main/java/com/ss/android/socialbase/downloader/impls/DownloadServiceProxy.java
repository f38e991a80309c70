/*
 * Routes every download operation to one of two back ends: a binder-backed service in a separate
 * process, or a LocalDownloadService built in this process. The constructor registers the proxy
 * with the independent service helper as its connection listener, and setRemoteBinder and
 * disconnectRemote switch the route by setting or clearing the binder field. Task operations pick
 * the binder when one is set and the local service otherwise. Listener registration and service
 * start and stop go to the helper on either route, and id lookup and liveness go straight to
 * Downloader. A failed binder call is printed and replaced by a default (null, false or 0), with
 * no retry on the local service.
 */
package com.ss.android.socialbase.downloader.impls;

import android.app.Notification;
import android.os.IBinder;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.callback.DownloadInfoUpdate;
import com.ss.android.socialbase.downloader.downloader.DownloadService;
import com.ss.android.socialbase.downloader.downloader.DownloadServiceController;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.downloader.IDownloadBinder;
import com.ss.android.socialbase.downloader.downloader.IndependentProcessDownloadService;
import com.ss.android.socialbase.downloader.downloader.ServiceHelper;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadListener;
import com.ss.android.socialbase.downloader.utils.DownloadInfoConverter;

import java.util.List;

/**
 * Forwards calls to the independent-process service while it is bound,
 * otherwise to the in-process implementation.
 */
public class DownloadServiceProxy implements DownloadService , DownloadServiceController {
    private static final String TAG = DownloadServiceProxy.class.getSimpleName() ;
    /**
     * In-process back end, created once in the constructor and never replaced; it serves every
     * task call made while no binder is set.
     */
    private DownloadService localDownloader ;
    /**
     * Volatile because the binder is set and cleared from connection callbacks while other threads
     * read it to choose a route. Each method reads it once, so the check and the call use the same
     * binder.
     */
    private volatile IDownloadBinder remoteDownloader ;
    /**
     * Helper for the independent-process service; listener, start and stop calls always go here
     * rather than through the binder.
     */
    private ServiceHelper<IndependentProcessDownloadService> serviceHelper ;

    /**
     * The proxy starts on the local route, since remoteDownloader stays null until a binder is
     * delivered.
     */
    public DownloadServiceProxy() {
        localDownloader = new LocalDownloadService() ;
        serviceHelper = Downloader.getIndependentServiceHelper() ;
        serviceHelper.setConnectionListener(this) ;
    }
    
    /**
     * The id is computed in this process from url and savePath, so it needs no binder and gives
     * the same result on both routes.
     */
    @Override
    public final int findDownloadId(String url, String savePath) {
        return Downloader.getDownloadId(url , savePath) ;
    }

    /**
     * If the remote call throws, control leaves the catch and reaches the final return, so the
     * caller gets null; the local service is not asked instead.
     */
    @Override
    public final List<DownloadInfo> getDownloadInfoList(String url) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            return localDownloader.getDownloadInfoList(url) ;
        } else {
            try {
                return remote.getDownloadInfoList(url) ;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Later calls read null and go local; a call that already copied the old binder still finishes
     * against it.
     */
    @Override
    public final void disconnectRemote() {
        remoteDownloader = null ;
    }

    /**
     * A RemoteException is only printed, so the pause is lost rather than retried locally.
     */
    @Override
    public final void pauseDownload(int downloadId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            localDownloader.pauseDownload(downloadId);
        } else {
            try {
                remote.pauseDownload(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void startForeground(int notificationId , Notification notification) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            localDownloader.startForeground(notificationId ,notification);
        } else {
            try {
                remote.startForeground(notificationId ,notification);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The remote route passes the update through DownloadInfoConverter before it crosses the
     * binder, while the local route hands over the original object.
     */
    @Override
    public final void updateDownloadInfo(int downloadId ,  DownloadInfoUpdate update) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            localDownloader.updateDownloadInfo(downloadId , update);
        } else {
            try {
                remote.updateDownloadInfo(downloadId , DownloadInfoConverter.convert(update , true));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stub.asInterface returns null for a null binder, so passing null also sends later calls back
     * to the local service.
     */
    @Override
    public final void setRemoteBinder(IBinder binder) {
        remoteDownloader = IDownloadBinder.Stub.asInterface(binder);
    }

    /**
     * A null listener, or a missing helper, makes this a no-op instead of an error.
     */
    @Override
    public final void addDownloadListener(DownloadListener downloadListener) {
        if(downloadListener==null || serviceHelper==null) return ;
        serviceHelper.addDownloadListener(downloadListener);
    }

    @Override
    public final void cancelDownloads(List<String> urls) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            localDownloader.cancelDownloads(urls) ;
        } else {
            try {
                remote.cancelDownloads(urls);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On both routes only downloadEntryEnable is passed on: the binder method takes that one flag,
     * and the local service forwards just that flag to its helper.
     */
    @Override
    public final void setConfig(boolean throttleNetSpeed, boolean downloadEntryEnable) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            localDownloader.setConfig(throttleNetSpeed , downloadEntryEnable) ;
        } else {
            try {
                remote.setConfig(downloadEntryEnable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false both when deletion fails and when the binder call throws, so false does not
     * say which side failed.
     */
    @Override
    public final boolean deleteTaskFile(DownloadInfo downloadInfo) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            return localDownloader.deleteTaskFile(downloadInfo) ;
        } else {
            try {
                return remote.deleteTaskFile(downloadInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * A binder failure yields null, which the caller cannot tell apart from "no task recorded for
     * this url and path".
     */
    @Override
    public final DownloadInfo findDownloadInfo(String url, String savePath) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            return localDownloader.findDownloadInfo(url , savePath) ;
        } else {
            try {
                return remote.findDownloadInfo(url, savePath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public final List<DownloadInfo> getFinishedTasks(String url) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            return localDownloader.getFinishedTasks(url) ;
        } else {
            try {
                return remote.getFinishedTasks(url);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Which back end is paused depends on the binder at the moment of the call; tasks held by the
     * other back end are untouched.
     */
    @Override
    public final void pauseAll() {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            localDownloader.pauseAll() ;
        } else {
            try {
                remote.pauseAll();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public final void resumeDownload(int downloadId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            localDownloader.resumeDownload(downloadId);
        } else {
            try {
                remote.resumeDownload(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors addDownloadListener: removal goes to the helper regardless of route and ignores a
     * null listener.
     */
    @Override
    public final void removeDownloadListener(DownloadListener downloadListener) {
        if(downloadListener==null || serviceHelper==null) return ;
        serviceHelper.removeDownloadListener(downloadListener);
    }

    @Override
    public final List<DownloadInfo> getDownloadingTasks(String url) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            return localDownloader.getDownloadingTasks(url) ;
        } else {
            try {
                return remote.getDownloadingTasks(url);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reported by Downloader directly, not by either back end, so it works before a binder is set.
     */
    @Override
    public final boolean isDownloadServiceAlive() {
        return Downloader.isDownloadServiceAlive() ;
    }

    @Override
    public final boolean isDownloading(int downloadId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            return localDownloader.isDownloading(downloadId) ;
        } else {
            try {
                return remote.isDownloading(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Delegated to the helper even while a binder is set; remoteDownloader is not cleared here.
     */
    @Override
    public final void stopService() {
        if(serviceHelper!=null) {
            serviceHelper.stopService() ;
        }
    }

    @Override
    public final void retryDownload(int downloadId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            localDownloader.retryDownload(downloadId);
        } else {
            try {
                remote.retryDownload(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void cancelDownload(int downloadId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            localDownloader.cancelDownload(downloadId) ;
        } else {
            try {
                remote.cancelDownload(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On a binder failure the result is 0, the same value the local service gives for an unknown
     * task.
     */
    @Override
    public final long getDownloadedBytes(int downloadId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            return localDownloader.getDownloadedBytes(downloadId) ;
        } else {
            try {
                return remote.getDownloadedBytes(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * A failed remote call returns status 0, which is also what the local service returns when no
     * record exists.
     */
    @Override
    public final int getDownloadStatus(int downloadId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            return localDownloader.getDownloadStatus(downloadId);
        } else {
            try {
                return remote.getDownloadStatus(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns false after a binder failure, so callers may treat a task as not paused when it
     * cannot be checked.
     */
    @Override
    public final boolean isPaused(int downloadId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            return localDownloader.isPaused(downloadId);
        } else {
            try {
                return remote.isPaused(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Null here means either no record for the id or a failed binder call.
     */
    @Override
    public final DownloadInfo getDownloadInfo(int downloadId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            return localDownloader.getDownloadInfo(downloadId) ;
        } else {
            try {
                return remote.getDownloadInfo(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Like the other void calls, a RemoteException is only printed and the record stays in the
     * remote store.
     */
    @Override
    public final void removeTaskRecord(int downloadId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            localDownloader.removeTaskRecord(downloadId);
        } else {
            try {
                remote.removeTaskRecord(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void removeNotification(int downloadId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            localDownloader.removeNotification(downloadId);
        } else {
            try {
                remote.removeNotification(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void stopTask(int downloadId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            localDownloader.stopTask(downloadId) ;
        } else {
            try {
                remote.stopTask(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void restartTask(int downloadId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            localDownloader.restartTask(downloadId) ;
        } else {
            try {
                remote.restartTask(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * False after a binder failure, the same as for a task that is not yet complete.
     */
    @Override
    public final boolean isTaskCompleted(int taskId) {
        IDownloadBinder remote = remoteDownloader ;
        if(remote==null) {
            return localDownloader.isTaskCompleted(taskId) ;
        } else {
            try {
                return remote.isTaskCompleted(taskId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false ;
    }

    /**
     * processFlag is passed through to the helper unchanged.
     */
    @Override
    public final void startService(int processFlag) {
        if(serviceHelper!=null) {
            serviceHelper.startService(processFlag) ;
        }
    }
    
}
