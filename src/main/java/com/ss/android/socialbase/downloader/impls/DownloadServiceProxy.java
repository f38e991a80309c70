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
    private DownloadService localDownloader ;
    /**
     * Volatile because the binder is set and cleared from connection callbacks while other threads
     * read it to choose a route. Each method reads it once for the null check and again for the
     * call.
     */
    private volatile IDownloadBinder remoteDownloader ;
    private ServiceHelper<IndependentProcessDownloadService> serviceHelper ;

    public DownloadServiceProxy() {
        // The local implementation is built with the default constructor, so it works through the
        // main-process service helper, not the independent one.
        localDownloader = new LocalDownloadService() ;
        serviceHelper = Downloader.getIndependentServiceHelper() ;
        // Registers this proxy with the helper, which calls back with setRemoteBinder and
        // disconnectRemote as the independent service binds and unbinds.
        serviceHelper.setConnectionListener(this) ;
    }
    
    @Override
    public final int findDownloadId(String url, String savePath) {
        // The id is computed from url and savePath on this side, so no process hop is needed.
        return Downloader.getDownloadId(url , savePath) ;
    }

    @Override
    public final List<DownloadInfo> getDownloadInfoList(String url) {
        if(remoteDownloader==null) {
            return localDownloader.getDownloadInfoList(url) ;
        } else {
            try {
                return remoteDownloader.getDownloadInfoList(url) ;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the remote call throws. A null return here can mean either a failed
        // call or an empty result.
        return null;
    }

    @Override
    public final void disconnectRemote() {
        // Clearing the reference sends all later calls back to the in-process implementation.
        // Calls already past their null check may still use the old binder and end in a
        // RemoteException.
        remoteDownloader = null ;
    }

    @Override
    public final void pauseDownload(int downloadId) {
        if(remoteDownloader==null) {
            localDownloader.pauseDownload(downloadId);
        } else {
            try {
                remoteDownloader.pauseDownload(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void startForeground(int notificationId , Notification notification) {
        if(remoteDownloader==null) {
            localDownloader.startForeground(notificationId ,notification);
        } else {
            try {
                remoteDownloader.startForeground(notificationId ,notification);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void updateDownloadInfo(int downloadId ,  DownloadInfoUpdate update) {
        if(remoteDownloader==null) {
            localDownloader.updateDownloadInfo(downloadId , update);
        } else {
            try {
                // The update callback is converted before it crosses the process boundary. The
                // local branch passes the original object unchanged.
                remoteDownloader.updateDownloadInfo(downloadId , DownloadInfoConverter.convert(update , true));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void setRemoteBinder(IBinder binder) {
        // Wraps the raw binder in the generated interface. Once this is non-null, every routed
        // call goes across the process boundary instead of to the local service.
        remoteDownloader = IDownloadBinder.Stub.asInterface(binder);
    }

    @Override
    public final void addDownloadListener(DownloadListener downloadListener) {
        // Listeners always go through the independent service helper, whichever route the data
        // calls take. A null listener is ignored.
        if(downloadListener==null || serviceHelper==null) return ;
        serviceHelper.addDownloadListener(downloadListener);
    }

    @Override
    public final void cancelDownloads(List<String> urls) {
        if(remoteDownloader==null) {
            localDownloader.cancelDownloads(urls) ;
        } else {
            try {
                remoteDownloader.cancelDownloads(urls);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void setConfig(boolean throttleNetSpeed, boolean downloadEntryEnable) {
        if(remoteDownloader==null) {
            localDownloader.setConfig(throttleNetSpeed , downloadEntryEnable) ;
        } else {
            try {
                // Only the download-entry flag is forwarded to the remote side. The local path
                // receives both flags.
                remoteDownloader.setConfig(downloadEntryEnable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final boolean deleteTaskFile(DownloadInfo downloadInfo) {
        if(remoteDownloader==null) {
            return localDownloader.deleteTaskFile(downloadInfo) ;
        } else {
            try {
                // When a remote delete does not throw, this method still returns false.
                remoteDownloader.deleteTaskFile(downloadInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public final DownloadInfo findDownloadInfo(String url, String savePath) {
        if(remoteDownloader==null) {
            return localDownloader.findDownloadInfo(url , savePath) ;
        } else {
            try {
                return remoteDownloader.findDownloadInfo(url, savePath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public final List<DownloadInfo> getFinishedTasks(String url) {
        if(remoteDownloader==null) {
            return localDownloader.getFinishedTasks(url) ;
        } else {
            try {
                return remoteDownloader.getFinishedTasks(url);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public final void pauseAll() {
        if(remoteDownloader==null) {
            localDownloader.pauseAll() ;
        } else {
            try {
                remoteDownloader.pauseAll();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public final void resumeDownload(int downloadId) {
        if(remoteDownloader==null) {
            localDownloader.resumeDownload(downloadId);
        } else {
            try {
                remoteDownloader.resumeDownload(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void removeDownloadListener(DownloadListener downloadListener) {
        if(downloadListener==null || serviceHelper==null) return ;
        serviceHelper.removeDownloadListener(downloadListener);
    }

    @Override
    public final List<DownloadInfo> getDownloadingTasks(String url) {
        if(remoteDownloader==null) {
            return localDownloader.getDownloadingTasks(url) ;
        } else {
            try {
                return remoteDownloader.getDownloadingTasks(url);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public final boolean isDownloadServiceAlive() {
        // Liveness is answered locally and does not depend on the binder.
        return Downloader.isDownloadServiceAlive() ;
    }

    @Override
    public final boolean isDownloading(int downloadId) {
        if(remoteDownloader==null) {
            return localDownloader.isDownloading(downloadId) ;
        } else {
            try {
                return remoteDownloader.isDownloading(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public final void stopService() {
        // Starting and stopping are delegated to the helper, not routed through the binder.
        if(serviceHelper!=null) {
            serviceHelper.stopService() ;
        }
    }

    @Override
    public final void retryDownload(int downloadId) {
        if(remoteDownloader==null) {
            localDownloader.retryDownload(downloadId);
        } else {
            try {
                remoteDownloader.retryDownload(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void cancelDownload(int downloadId) {
        if(remoteDownloader==null) {
            localDownloader.cancelDownload(downloadId) ;
        } else {
            try {
                remoteDownloader.cancelDownload(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final long getDownloadedBytes(int downloadId) {
        if(remoteDownloader==null) {
            return localDownloader.getDownloadedBytes(downloadId) ;
        } else {
            try {
                return remoteDownloader.getDownloadedBytes(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // When the remote call fails, this reports 0 bytes, the same value as for a task with no
        // progress.
        return 0;
    }

    @Override
    public final int getDownloadStatus(int downloadId) {
        if(remoteDownloader==null) {
            return localDownloader.getDownloadStatus(downloadId);
        } else {
            try {
                return remoteDownloader.getDownloadStatus(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // When the remote call fails, this reports status 0, the same value the local service
        // returns for an unknown id.
        return 0;
    }

    @Override
    public final boolean isPaused(int downloadId) {
        if(remoteDownloader==null) {
            return localDownloader.isPaused(downloadId);
        } else {
            try {
                return remoteDownloader.isPaused(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public final DownloadInfo getDownloadInfo(int downloadId) {
        if(remoteDownloader==null) {
            return localDownloader.getDownloadInfo(downloadId) ;
        } else {
            try {
                return remoteDownloader.getDownloadInfo(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public final void removeTaskRecord(int downloadId) {
        if(remoteDownloader==null) {
            localDownloader.removeTaskRecord(downloadId);
        } else {
            try {
                remoteDownloader.removeTaskRecord(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void removeNotification(int downloadId) {
        if(remoteDownloader==null) {
            localDownloader.removeNotification(downloadId);
        } else {
            try {
                remoteDownloader.removeNotification(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void stopTask(int downloadId) {
        if(remoteDownloader==null) {
            localDownloader.stopTask(downloadId) ;
        } else {
            try {
                remoteDownloader.stopTask(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void restartTask(int downloadId) {
        if(remoteDownloader==null) {
            localDownloader.restartTask(downloadId) ;
        } else {
            try {
                remoteDownloader.restartTask(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final boolean isTaskCompleted(int taskId) {
        if(remoteDownloader==null) {
            return localDownloader.isTaskCompleted(taskId) ;
        } else {
            try {
                return remoteDownloader.isTaskCompleted(taskId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false ;
    }

    @Override
    public final void startService(int processFlag) {
        if(serviceHelper!=null) {
            serviceHelper.startService(processFlag) ;
        }
    }
    
}
