/*
 * Holds one AnrMonitor and, on the first start, gives it a dedicated handler thread and one ANR
 * detection source chosen by API level. The monitor's started flag makes startMonitoring a
 * one-time setup.
 */
package com.ss.android.anr;

import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;

public class AnrMonitorManager {
    private final AnrMonitor monitor;
    private static volatile AnrMonitorManager instance;

    private AnrMonitorManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is not be null");
        }
        this.monitor = new AnrMonitor(context);
    }

    private static AnrMonitorManager getInstance(Context context) {
        // Double-checked locking on the volatile instance means the context from the first call
        // wins and later contexts are ignored.
        if (instance == null) {
            synchronized (AnrMonitorManager.class) {
                if (instance == null) {
                    instance = new AnrMonitorManager(context);
                }
            }
        }
        return instance;
    }

    private void startMonitoring() {
        AnrMonitor monitor = this.monitor;
        if (!monitor.started) {
            monitor.anrThread = new HandlerThread("anr_monitor");
            // The thread must be started before getLooper(), which waits until the thread's looper
            // exists; the handler is built on that looper.
            monitor.anrThread.start();
            monitor.messageHandler = new AnrMessageHandler(monitor, monitor.anrThread.getLooper());
            // Below Lollipop the trace directory is watched directly
            if (Build.VERSION.SDK_INT < 21) {
                // Trace files written under /data/anr/ reach the monitor as code 200 through
                // TraceFileObserver.
                monitor.fileObserver = new TraceFileObserver(monitor, "/data/anr/");
                monitor.fileObserver.startWatching();
            } else {
                monitor.looperWatcher = new LooperAnrWatcher(monitor);
                monitor.looperWatcher.start();
            }
            monitor.started = true;
        }
    }
}
