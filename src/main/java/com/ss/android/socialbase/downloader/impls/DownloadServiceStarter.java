/*
 * Starts the download service in the same process with a plain startService intent. Once the
 * service reports onStartCommand, it marks this handler started and then resumes the tasks queued
 * in the base handler.
 */
package com.ss.android.socialbase.downloader.impls;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ss.android.socialbase.downloader.downloader.DownloadService;
import com.ss.android.socialbase.downloader.downloader.DownloadServiceHandler;
import com.ss.android.socialbase.downloader.logger.Logger;

public class DownloadServiceStarter extends DownloadServiceHandler {
    private static final String TAG = DownloadServiceStarter.class.getSimpleName();

    @Override
    public final void startService(Context context, ServiceConnection serviceConnection) {
        try {
            // No binding takes place here, and a failure to start the service is only logged.
            context.startService(new Intent(context, DownloadService.class));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public final void onStartCommand() {
        if (Logger.isDebug()) {
            Logger.debug(TAG, "onStartCommand");
        }
        this.started = true;
        resumePendingTasks();
    }
}
