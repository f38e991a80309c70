/*
 * Builds an AdReport for one event and sends its toString() text as a JSON POST body on a new
 * background thread, so the caller never waits for the network. Each public method only fixes
 * totalType: request 0, success 1, error 2, exposure 3, click 4. The target address comes from the
 * app's string resource when one is defined, otherwise from the built-in default.
 */
package com.calvoria.ij.h.util;

import android.content.Context;

import com.calvoria.ij.ads.AdReport;
import com.calvoria.ij.ads.MediumLogEntry;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one statistics row per ad event (request, success, error, exposure, click) to the ad
 * report server. The ad classes call it only while ADShow.isRt is on.
 */
public final class ReportUtil {
    /** Default address of the report server; the string resource "ij_report_url" replaces it. */
    private static final String REPORT_URL = "http://m.adserver.example:8090/api/Total";

    private ReportUtil() {
    }

    public static void reportRequest(Context context, int platform, int positionType, String posId) {
        upload(context, platform, positionType, posId, 0, null);
    }

    public static void reportRequestSucc(Context context, int platform, int positionType, String posId) {
        upload(context, platform, positionType, posId, 1, null);
    }

    public static void reportRequestError(Context context, int platform, int positionType, String posId, String msg) {
        upload(context, platform, positionType, posId, 2, msg);
    }

    public static void reportExposured(Context context, int platform, int positionType, String posId) {
        upload(context, platform, positionType, posId, 3, null);
    }

    public static void reportClick(Context context, int platform, int positionType, String posId) {
        upload(context, platform, positionType, posId, 4, null);
    }

    private static void upload(Context context, int platform, int positionType, String posId, int totalType, String msg) {
        // A null context drops the event silently, since the package name and resources both need
        // it.
        if (context == null) {
            return;
        }
        final AdReport report = new AdReport();
        report.packageName = context.getPackageName();
        report.adPlatform = platform;
        report.positionType = positionType;
        report.positionCode = posId;
        report.totalType = totalType;
        // Only reportRequestError passes a message; a null msg leaves data unset.
        if (msg != null) {
            report.data = new MediumLogEntry();
            report.data.description = msg;
        }
        // getIdentifier returns 0 when the app has no such string, and 0 selects the built-in
        // address.
        int urlId = context.getResources().getIdentifier("ij_report_url", "string", context.getPackageName());
        final String url = urlId == 0 ? REPORT_URL : context.getString(urlId);
        // Android refuses network access on the main thread, so each event gets its own
        // short-lived thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(report.toString().getBytes("UTF-8"));
                    out.close();
                    // Waits for the server's answer so the POST completes before disconnecting;
                    // the status itself is ignored.
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    NSLog.e("ad", "report", e);
                }
            }
        }).start();
    }
}
