/*
 * Replaces the default uncaught exception handler, collects and reports details for each uncaught
 * throwable, then passes it on to the previous handler. An optional static CrashFilter chooses
 * which throwables are reported; with no filter, every one is reported.
 */
package com.ss.android.anr;

import android.content.Context;

import org.json.JSONObject;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler = null;

    public interface CrashFilter {
        boolean shouldReport(Throwable throwable);
    }

    public CrashHandler(Context context) {
        this.context = context.getApplicationContext();
        // The previous default is saved before replacing it so it can still be called afterwards.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private static CrashFilter listener;

    public static void setListener(CrashFilter listener) {
        // Only the first non-null filter is kept; later calls leave it unchanged.
        if (CrashHandler.listener == null) {
            CrashHandler.listener = listener;
        }
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        try {
            if (listener != null) {
                if (listener.shouldReport(throwable)) {
                    JSONObject crashInfo = CrashInfoCollector.collect(context, throwable);
                    ReportManager.getInstance().report(crashInfo);
                }
            } else {
                JSONObject crashInfo = CrashInfoCollector.collect(context, throwable);
                ReportManager.getInstance().report(crashInfo);
            }
        } catch (Throwable unused) {
        } finally {
            // This runs even when collection or reporting throws; the identity check stops this
            // handler from calling itself.
            if (defaultHandler != null && defaultHandler != this) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
