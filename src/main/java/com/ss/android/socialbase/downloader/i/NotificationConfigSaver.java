/*
 * Writes a NotificationRecord into SharedPreferences on a background AsyncTask, under the file
 * name supplied by setPrefsName. saveNotification does nothing until a non-empty name has been set
 * and the downloader's app context is available. Each call cancels the previous task if it has not
 * finished, then starts a new one, so rapid calls favour the latest record. The task locks on the
 * prefsName string while the record applies itself to the preferences.
 */
package com.ss.android.socialbase.downloader.i;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.notification.NotificationRecord;

public final class NotificationConfigSaver {
    private static AsyncTask<Void, Integer, Void> runningTask = null;
    private static AsyncTask<Void, Integer, Void> pendingTask = null;
    private static String prefsName ;

    public static void saveNotification(NotificationRecord notification) {
        Context context = Downloader.getAppContext();
        if(context != null && !TextUtils.isEmpty(prefsName)) {
            if(TextUtils.isEmpty(prefsName) == false) {
                // cancel(true) stops a task that has not started yet; one already inside
                // doInBackground is only interrupted and may still finish applying its record.
                if(pendingTask != null && pendingTask.getStatus() != AsyncTask.Status.FINISHED) {
                    pendingTask.cancel(true);
                }

                try {
                    pendingTask = new SaveConfigTask(context,notification);
                    pendingTask.execute();
                } catch (Throwable ignored) {
                    // task could not be started
                }
            }
        }
    }

    public static void setPrefsName(String name) {
        // Null or empty names are ignored, so an earlier name stays in effect.
        if(TextUtils.isEmpty(name) == false) {
            prefsName = name;
        }
    }

    static final class SaveConfigTask   extends AsyncTask<Void,Integer,Void> {
        private Context context;
        private NotificationRecord notification;
        public SaveConfigTask(Context context,NotificationRecord notification) {
            this.context = context;
            this.notification = notification;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            try {
                // Tasks that see the same String instance are serialized here; because
                // setPrefsName can replace the field, later tasks may lock on a different object.
                synchronized (prefsName) {
                    SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    // A null record is accepted and simply writes nothing.
                    if (notification != null) {
                        notification.applyPreferences(sp);
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return null;
        }
    }
}
