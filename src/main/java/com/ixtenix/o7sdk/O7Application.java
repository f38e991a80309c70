/*
 * Installs crash handling when the app process starts: a TopExceptionHandler whose
 * close-and-finish callback does nothing is tagged with the package name and handed, with the
 * Application context, to NonFatalReporting.
 */
package com.ixtenix.o7sdk;

import android.app.Application;

import com.ixtenix.funnetworks.exceptions.NonFatalReporting;
import com.ixtenix.funnetworks.exceptions.OnTopExceptionCallback;
import com.ixtenix.funnetworks.exceptions.TopExceptionHandler;

/**
 * The O7 SDK's Application, which the game's Application extends: it installs crash reporting
 * (uncaught exceptions and non-fatal reports). The build type, vendor and settings are the game
 * Application's to set, after this one has started.
 */
public class O7Application extends Application {

    @Override
    public void onCreate() {
        // The base Application is set up first, so the handler and reporting are configured before
        // any activity of the app is created.
        super.onCreate();
        TopExceptionHandler handler = new TopExceptionHandler(new OnTopExceptionCallback() {
            @Override
            public void safelyCloseAndFinish() {
                // the SDK keeps nothing open that a crash could leave broken
            }
        }, this);
        handler.setCrashReportingAppId(getPackageName());
        NonFatalReporting.setContext(this);
        NonFatalReporting.setTopExceptionHandler(handler);
    }
}
