/*
 * Converts download callbacks between local interfaces and AIDL Binder stubs so a DownloadTask can
 * cross a process boundary. The adapt methods wrap a local object in an anonymous Stub whose
 * methods forward straight to it. The wrap methods and the package-private adapter classes turn a
 * received Aidl interface back into a local one that prints any RemoteException and returns a
 * fixed default. adaptTaskInfo and unwrapTaskInfo are the two ends of one round trip: the sending
 * side exposes each DownloadTask field through a getter that adapts it on demand, and the
 * receiving side calls every getter once and wraps each result into a new DownloadTask. Each
 * helper maps null to null, so absent fields stay absent across the trip.
 */
package com.ss.android.socialbase.downloader.i;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.downloader.ProgressCalculator;
import com.ss.android.socialbase.downloader.downloader.SpeedProvider;
import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.listener.Checker;
import com.ss.android.socialbase.downloader.listener.CheckerAidl;
import com.ss.android.socialbase.downloader.listener.DownloadCallback;
import com.ss.android.socialbase.downloader.listener.DownloadCallbackAidl;
import com.ss.android.socialbase.downloader.listener.EventListener;
import com.ss.android.socialbase.downloader.listener.EventListenerAidl;
import com.ss.android.socialbase.downloader.listener.Filter;
import com.ss.android.socialbase.downloader.listener.FilterAidl;
import com.ss.android.socialbase.downloader.listener.ProgressAidl;
import com.ss.android.socialbase.downloader.listener.SpeedProviderAidl;
import com.ss.android.socialbase.downloader.listener.StringListener;
import com.ss.android.socialbase.downloader.listener.StringListenerAidl;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.model.DownloadTaskAidl;

import java.util.List;

/**
 * AIDL 回调与本地接口的互转工具。
 *
 * <p>{@code adapt*} 方法把本地实现包装成可被 AIDL 调用的 Binder；
 * {@code wrap*} 方法把 AIDL stub 反包装成本地可用的接口实现。
 */
public final class CallbackAdapters {

    /**
     * Handler on the main looper, shared by every callback stub built with defaultMainThread set;
     * it is created once, when the class is initialized.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    // ---------- adapt (本地 → Binder) ----------

    public static ProgressAidl adaptProgress(final ProgressCalculator progress) {
        if (progress == null) return null;
        return new ProgressAidl.Stub() {
            @Override
            public int calculate(long totalLength) {
                return progress.calculate(totalLength);
            }
        };
    }

    /**
     * Forwards each event, a null exception included, straight to the local listener; no null
     * check on taskInfo is made on this side, unlike EventListenerAdapter.
     */
    public static EventListenerAidl adaptEventListener(final EventListener listener) {
        if (listener == null) return null;
        return new EventListenerAidl.Stub() {
            @Override
            public void onEvent(DownloadInfo taskInfo, DownloadException baseException, int cause) {
                listener.onEvent(taskInfo, baseException, cause);
            }
        };
    }

    /**
     * check answers with whatever the local checker returns, on the thread that delivers the
     * Binder call.
     */
    public static CheckerAidl adaptChecker(final Checker checker) {
        if (checker == null) return null;
        return new CheckerAidl.Stub() {
            @Override
            public boolean check() {
                return checker.check();
            }
        };
    }

    /**
     * With defaultMainThread true, every method posts the call to mainHandler and returns at once,
     * so the Binder caller never waits for the local callback, and the calls run on the main
     * thread in the order they were posted. With false, the local callback runs on whatever thread
     * delivers the Binder call, which for an incoming remote call is a Binder pool thread. All
     * eleven methods repeat this same two-branch pattern, so a new callback method must repeat
     * both branches too.
     */
    public static DownloadCallbackAidl adaptCallback(final DownloadCallback callback, final boolean defaultMainThread) {
        if (callback == null) return null;
        return new DownloadCallbackAidl.Stub() {
            @Override
            public void onPrepare(DownloadInfo taskInfo) {
                // The Runnable holds a reference to taskInfo, not a copy, so any change made to
                // that object before the Runnable runs is visible to the callback.
                if (defaultMainThread) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPrepare(taskInfo);
                        }
                    });
                } else {
                    callback.onPrepare(taskInfo);
                }
            }

            @Override
            public void onStart(DownloadInfo taskInfo) {
                if (defaultMainThread) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart(taskInfo);
                        }
                    });
                } else {
                    callback.onStart(taskInfo);
                }
            }

            @Override
            public void onRetryDelay(DownloadInfo taskInfo, DownloadException baseException) {
                if (defaultMainThread) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRetryDelay(taskInfo, baseException);
                        }
                    });
                } else {
                    callback.onRetryDelay(taskInfo, baseException);
                }
            }

            @Override
            public void onPause(DownloadInfo taskInfo) {
                if (defaultMainThread) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPause(taskInfo);
                        }
                    });
                } else {
                    callback.onPause(taskInfo);
                }
            }

            @Override
            public void onSuccess(DownloadInfo taskInfo) {
                if (defaultMainThread) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(taskInfo);
                        }
                    });
                } else {
                    callback.onSuccess(taskInfo);
                }
            }

            @Override
            public void onFailed(DownloadInfo taskInfo, DownloadException baseException) {
                if (defaultMainThread) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(taskInfo, baseException);
                        }
                    });
                } else {
                    callback.onFailed(taskInfo, baseException);
                }
            }

            @Override
            public void onRetry(DownloadInfo taskInfo, DownloadException baseException) {
                if (defaultMainThread) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRetry(taskInfo, baseException);
                        }
                    });
                } else {
                    callback.onRetry(taskInfo, baseException);
                }
            }

            @Override
            public void onCanceled(DownloadInfo taskInfo) {
                if (defaultMainThread) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCanceled(taskInfo);
                        }
                    });
                } else {
                    callback.onCanceled(taskInfo);
                }
            }

            @Override
            public void onFirstStart(DownloadInfo taskInfo) {
                if (defaultMainThread) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFirstStart(taskInfo);
                        }
                    });
                } else {
                    callback.onFirstStart(taskInfo);
                }
            }

            // Progress updates take the same path, so with defaultMainThread each update becomes
            // its own message on the main queue.
            @Override
            public void onProgress(DownloadInfo taskInfo) {
                if (defaultMainThread) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(taskInfo);
                        }
                    });
                } else {
                    callback.onProgress(taskInfo);
                }
            }

            @Override
            public void onFirstSuccess(DownloadInfo taskInfo) {
                if (defaultMainThread) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFirstSuccess(taskInfo);
                        }
                    });
                } else {
                    callback.onFirstSuccess(taskInfo);
                }
            }
        };
    }

    /**
     * Called by FilterAdapter to send a local StringListener across as a Binder; both methods
     * forward their arguments and result unchanged.
     */
    public static StringListenerAidl adaptStringListener(final StringListener listener) {
        if (listener == null) return null;
        return new StringListenerAidl.Stub() {
            @Override
            public void onNames(List<String> names) {
                listener.onNames(names);
            }

            @Override
            public boolean isHandled() {
                return listener.isHandled();
            }
        };
    }

    /**
     * The filter receives a StringListenerAidl, which is wrapped back into a local StringListener
     * before the local filter sees it. Calls the filter makes on that listener therefore travel
     * back over Binder to the original listener, and a null argument reaches the filter as null.
     */
    public static FilterAidl adaptFilter(final Filter filter) {
        if (filter == null) return null;
        return new FilterAidl.Stub() {
            @Override
            public boolean accept(StringListenerAidl excludeMimeMatches) {
                return filter.accept(wrapStringListener(excludeMimeMatches));
            }
        };
    }

    /**
     * Passes both int arguments through in the same order and returns the provider's value
     * unchanged.
     */
    public static SpeedProviderAidl adaptSpeedProvider(final SpeedProvider provider) {
        if (provider == null) return null;
        return new SpeedProviderAidl.Stub() {
            @Override
            public long getSpeed(int downloadId, int segmentIndex) {
                return provider.getSpeed(downloadId, segmentIndex);
            }
        };
    }

    // ---------- wrap (Binder → 本地接口) ----------

    public static StringListener wrapStringListener(final StringListenerAidl listener) {
        // Null maps to null. Otherwise each method forwards to the remote listener and prints any
        // RemoteException; isHandled reports false when the call fails, so a dead remote process
        // reads as not handled.
        if (listener == null) return null;
        return new StringListener() {
            @Override
            public void onNames(List<String> names) {
                try {
                    listener.onNames(names);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean isHandled() {
                try {
                    return listener.isHandled();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    /**
     * The returned callback forwards on the calling thread with no thread switch; any switch to
     * the main thread happens on the side that called adaptCallback. A RemoteException from any
     * method is printed and dropped, so a dead remote callback silently stops receiving events.
     */
    public static DownloadCallback wrapCallback(final DownloadCallbackAidl callback) {
        if (callback == null) return null;
        return new DownloadCallback() {
            @Override
            public void onPrepare(DownloadInfo taskInfo) {
                try {
                    callback.onPrepare(taskInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart(DownloadInfo taskInfo) {
                try {
                    callback.onStart(taskInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetryDelay(DownloadInfo taskInfo, DownloadException baseException) {
                try {
                    callback.onRetryDelay(taskInfo, baseException);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPause(DownloadInfo taskInfo) {
                try {
                    callback.onPause(taskInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(DownloadInfo taskInfo) {
                try {
                    callback.onSuccess(taskInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(DownloadInfo taskInfo, DownloadException baseException) {
                try {
                    callback.onFailed(taskInfo, baseException);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(DownloadInfo taskInfo, DownloadException baseException) {
                try {
                    callback.onRetry(taskInfo, baseException);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCanceled(DownloadInfo taskInfo) {
                try {
                    callback.onCanceled(taskInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFirstStart(DownloadInfo taskInfo) {
                try {
                    callback.onFirstStart(taskInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(DownloadInfo taskInfo) {
                try {
                    callback.onProgress(taskInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFirstSuccess(DownloadInfo taskInfo) {
                try {
                    callback.onFirstSuccess(taskInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * These private wrap helpers are called by unwrapTaskInfo. They hand off to the adapter
     * classes, which supply the fallback value whenever a remote call fails.
     */
    private static Checker wrapChecker(final CheckerAidl checker) {
        if (checker == null) return null;
        return new CheckerAdapter(checker);
    }

    private static Filter wrapFilter(final FilterAidl filter) {
        if (filter == null) return null;
        return new FilterAdapter(filter);
    }

    private static ProgressCalculator wrapProgress(final ProgressAidl progress) {
        if (progress == null) return null;
        return new ProgressAdapter(progress);
    }

    private static EventListener wrapEventListener(final EventListenerAidl listener) {
        if (listener == null) return null;
        return new EventListenerAdapter(listener);
    }

    private static SpeedProvider wrapSpeedProvider(final SpeedProviderAidl provider) {
        if (provider == null) return null;
        return new SpeedAdapter(provider);
    }

    /**
     * Each getter reads the DownloadTask field at the moment it is called, not when the Stub is
     * built, so later assignments to the task are seen. Each call also builds a new Stub, so two
     * calls to the same getter return different Binder objects. The main and extra main callbacks
     * are adapted with defaultMainThread true and the worker callback with false; this decides
     * which thread runs the local callbacks when the other side calls them.
     */
    public static DownloadTaskAidl adaptTaskInfo(final DownloadTask taskInfo) {
        if (taskInfo == null) return null;
        return new DownloadTaskAidl.Stub() {
            @Override
            public DownloadInfo getDownloadInfo() {
                return taskInfo.downloadInfo;
            }

            @Override
            public ProgressAidl getProgress() {
                return adaptProgress(taskInfo.progressCalculator);
            }

            @Override
            public DownloadCallbackAidl getMainThreadCallback() {
                // 切换到主线程回调
                return adaptCallback(taskInfo.mainThreadCallback, true);
            }

            @Override
            public DownloadCallbackAidl getWorkerThreadCallback() {
                // 不切换线程
                return adaptCallback(taskInfo.workerThreadCallback, false);
            }

            @Override
            public DownloadCallbackAidl getExtraMainThreadCallback() {
                // 切换到主线程回调
                return adaptCallback(taskInfo.extraMainThreadCallback, true);
            }

            @Override
            public CheckerAidl getChecker() {
                return adaptChecker(taskInfo.checker);
            }

            @Override
            public EventListenerAidl getEventListener() {
                return adaptEventListener(taskInfo.eventListener);
            }

            @Override
            public FilterAidl getFilter() {
                return adaptFilter(taskInfo.filter);
            }

            @Override
            public SpeedProviderAidl getSpeedProvider() {
                return adaptSpeedProvider(taskInfo.speedProvider);
            }
        };
    }

    /**
     * Calls every getter on the provider once and wraps each result. If any call throws
     * RemoteException, the half-built task is discarded and null is returned, so callers must
     * handle null even for a non-null provider.
     */
    public static DownloadTask unwrapTaskInfo(final DownloadTaskAidl taskInfoProvider) {
        if (taskInfoProvider == null) return null;
        try {
            // The DownloadInfo is fetched first because the task is constructed around it. The
            // callback getters return stubs that already chose their thread, so wrapCallback needs
            // no thread choice here.
            DownloadTask taskInfo = new DownloadTask(taskInfoProvider.getDownloadInfo());
            taskInfo.progressCalculator = wrapProgress(taskInfoProvider.getProgress());
            taskInfo.mainThreadCallback = wrapCallback(taskInfoProvider.getMainThreadCallback());
            taskInfo.workerThreadCallback = wrapCallback(taskInfoProvider.getWorkerThreadCallback());
            taskInfo.extraMainThreadCallback = wrapCallback(taskInfoProvider.getExtraMainThreadCallback());
            taskInfo.checker = wrapChecker(taskInfoProvider.getChecker());
            taskInfo.eventListener = wrapEventListener(taskInfoProvider.getEventListener());
            taskInfo.filter = wrapFilter(taskInfoProvider.getFilter());
            taskInfo.speedProvider = wrapSpeedProvider(taskInfoProvider.getSpeedProvider());
            return taskInfo;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
}
