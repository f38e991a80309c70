/*
 * Process-wide singleton that keeps the application context and, through init, installs a
 * CrashHandler and initializes ReportManager and CrashInfoCollector with that context and an
 * ExtraInfoProvider.
 */
package com.ss.android.anr;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public class MonitorManager {
    private static volatile MonitorManager instance;
    public Context context;
    public volatile boolean initialized;
    public volatile CrashHandler crashHandler;

    public interface ExtraInfoProvider {
        Map<String, Object> getExtraInfo();
    }

    private MonitorManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // Only the application-level context is kept for the singleton's lifetime.
        this.context = context.getApplicationContext();
    }

    public static MonitorManager getInstance(Application application) {
        if (instance == null) {
            synchronized (MonitorManager.class) {
                if (instance == null) {
                    instance = new MonitorManager(application);
                }
            }
        }
        return instance;
    }

    private void init(ExtraInfoProvider extraInfo) {
        // Setup runs only while initialized is false, and each step uses the stored application
        // context.
        if (!initialized) {
            crashHandler = new CrashHandler(context);
            ReportManager.init(context, extraInfo);
            CrashInfoCollector.init(context);
        }
    }
}
