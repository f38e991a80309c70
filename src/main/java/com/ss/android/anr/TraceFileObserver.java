/*
 * Watches a directory for files closed after writing and passes those whose names contain "trace"
 * to AnrMonitor as code 200, along with their full path.
 */
package com.ss.android.anr;

import android.os.FileObserver;
import android.text.TextUtils;

public final class TraceFileObserver extends FileObserver {

    private final AnrMonitor callback;

    public TraceFileObserver(AnrMonitor monitor, String path) {

        super(path, FileObserver.CLOSE_WRITE);
        // The path can be checked only after super has received it, because super must be the
        // first statement.
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("params is not right path is null or ANRManager is null");
        }
        this.callback = monitor;
    }

    @Override
    public final void onEvent(int event, String path) {

        // path is relative to the watched directory, so traces.txt passes and is reported as
        // /data/anr/traces.txt.
        if (event == FileObserver.CLOSE_WRITE && !TextUtils.isEmpty(path) && path.contains("trace")) {
            AnrMonitor callback = this.callback;
            if (callback != null) {
                // 200: a trace file was written under /data/anr/
                callback.notifyAnr(200, "/data/anr/".concat(String.valueOf(path)));
            }
        }
    }
}
