/*
 * Runs each start request with an APK address as its own download into the download folder. It
 * counts the downloads still open and stops the service when that count returns to zero. A request
 * without an address only stops the service when it is idle.
 */
package com.ij.f.d.download.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.ij.f.d.download.DownloadHandler;
import com.ij.f.d.download.entity.DownloadFileInfo;
import com.ij.f.d.download.task.DownloadTask;
import com.ij.f.d.download.util.FileUtils;

/**
 * Downloads the APK of a clicked FAD ad (extras "apk_url", "apk_name") into the app's download
 * folder; stops when its last download ends.
 */
public final class FADDLService extends Service {
    /**
     * Only touched on the main thread, by onStartCommand and by onEnd, which runs on the main
     * looper, so no locking is needed.
     */
    private int running;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String url = intent == null ? null : intent.getStringExtra("apk_url");
        // A null intent or a missing or empty address starts nothing. The service stops only if no
        // download is running.
        if (TextUtils.isEmpty(url)) {
            if (running == 0) {
                stopSelf(startId);
            }
            // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
            // intent.
            return START_NOT_STICKY;
        }
        // apk_name is only logged.
        Log.d("FADDL", "download " + intent.getStringExtra("apk_name") + ": " + url);
        running++;
        new DownloadHandler(new DownloadFileInfo(url, FileUtils.getDownloadDir(this).getAbsolutePath())) {
            @Override
            protected void onEnd() {
                // The count drops when a download finishes, fails or stops; e.g. two downloads go
                // 2 to 1 to 0, and the service stops on the second.
                if (--running == 0) {
                    stopSelf(startId);
                }
            }
        }.start(new DownloadTask());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
