/*
 * Checks that crash and non-fatal reports are first stored through Util and then posted to the
 * reports path on StandInServer. Each test starts the app with AppStartTest and produces a report.
 * It then calls runQueuedReportJob, which rebuilds the work intent from the stored report and
 * hands it to ExceptionSenderService.onHandleWork. reportsSent concatenates the bodies of POSTs to
 * that type's path, so a test only needs to look for its message text in that string.
 */
package com.ixtenix.funnetworks.exceptions;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.norrovia.core.AppStartTest;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Job: crash and non-fatal reports. O7Application installs the handlers at the app's start; a
 * report is stored and queued with the job scheduler, and when the job runs it reaches the reports
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class O7ReportsTest {

    @Before
    public void setUp() {
        StandInServer.start();
        // Emptying the recorded requests means reportsSent sees only this test's posts.
        StandInServer.clear();
    }

    /**
     * The job scheduler runs the queued report job (Robolectric's drops the job's work, which names
     * the stored report).
     */
    private static void runQueuedReportJob(Context context, String reportType) throws Exception {
        // The absolute path under the files directory points at the same relative name that
        // Util.retrieveData reads.
        String path = context.getFilesDir().getAbsolutePath() + "/" + TopExceptionHandler.ERROR_OBJECT_FILE_PATH;
        Intent work = new Intent()
                .putExtra(ExceptionSenderService.FILE_PATH, path)
                .putExtra(ExceptionSenderService.REPORT_TYPE, reportType)
                .putExtra(ExceptionSenderService.FLAVOR, AppConfig.BUILD_VENDOR)
                .putExtra(ExceptionSenderService.TIME_STAMP, new JSONObject(Util.retrieveData(context, TopExceptionHandler.ERROR_OBJECT_FILE_PATH)).getLong("ts"));
        // onHandleWork is called directly on a created service, so the test runs the job's work
        // itself instead of waiting for a scheduler.
        Robolectric.buildService(ExceptionSenderService.class).create().get().onHandleWork(work);
    }

    private static String reportsSent(String type) {
        StringBuilder sb = new StringBuilder();
        for (StandInServer.Request r : StandInServer.requests()) {
            // The report type is part of the path, so "exception" and "non_fatal" reports are
            // counted separately.
            if ("POST".equals(r.method) && ("/rest/data/report/client/v1/" + type + "/Android/").equals(r.path)) {
                sb.append(r.bodyText());
            }
        }
        return sb.toString();
    }

    @Test
    public void anUncaughtExceptionIsStoredAndReported() throws Exception {
        Activity game = AppStartTest.start().get();

        // The exception is thrown on its own thread, so it reaches the uncaught-exception handler
        // installed at start instead of failing the test. join returns only after that handler has
        // run on the dying thread, so the stored file can be read next.
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crash-for-report");
            }
        });
        crashing.start();
        crashing.join();

        String stored = Util.retrieveData(game, TopExceptionHandler.ERROR_OBJECT_FILE_PATH);
        assertTrue(stored.contains("crash-for-report"));
        runQueuedReportJob(game, "exception");
        assertTrue(reportsSent("exception").contains("crash-for-report"));
    }

    @Test
    public void aNonFatalReportIsSentTheSameWay() throws Exception {
        Activity game = AppStartTest.start().get();

        // A handled exception is passed in directly and its report is sent with type non_fatal.
        NonFatalReporting.postNonFatalException(new RuntimeException("handled-for-report"));

        runQueuedReportJob(game, "non_fatal");
        assertTrue(reportsSent("non_fatal").contains("handled-for-report"));
    }
}
