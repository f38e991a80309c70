/*
 * Posts statistics events for an ad position as JSON to AdManager2.host + "/api/Total", each on
 * its own new thread. The totalType codes mark load begin, success, error, show and click.
 * reportError adds a ReportRecord describing the error; the other events carry none.
 */
package com.ij.fad.support;

import android.util.Log;

import com.ij.f.d.ad.FadConfig;
import com.ij.f.d.ad.FadSdk;
import com.ij.fad.data.AdReport;
import com.ij.fad.data.ReportRecord;
import com.ij.f.d.http.AdManager2;
import com.ij.f.d.http.AdManager2Callback;
import com.ij.f.d.http.HttpMethod;
import com.ij.f.d.http.HttpRequest;

public final class FadReporter {
    // post total type
    public static final int TOTAL_TYPE_INIT = 0;

    public static final int TOTAL_TYPE_SUCCESS = 1;

    public static final int TOTAL_TYPE_ERROR = 2;

    public static final int TOTAL_TYPE_SHOW = 3;

    public static final int TOTAL_TYPE_CLICK = 4;

    /**
     * Fire-and-forget: returns at once, and the report is built from the current FadSdk config
     * inside the new thread.
     */
    public static void upload(final ReportRecord record, final String posId, final int totalType) {

        new Thread(new Runnable() {
            @Override
            public final void run() {
                AdReport report = new AdReport();
                FadConfig cfg = FadSdk.getInstance().getConfig();
                // A missing config is only logged; the report is still posted with its default
                // field values.
                if (cfg == null) {
                    Log.e("FADReport", "配置信息未找到", new Exception("FADConfig null"));
                } else {
                    report.mediumCode = cfg.mediaCode;
                    report.packageName = cfg.packageName;
                    report.totalType = totalType;
                    report.positionCode = posId;
                    report.serialNo = cfg.serialNo;
                    // Only error reports supply a record; the others leave the data field at its
                    // default.
                    if (record != null) {
                        report.data = record;
                    }
                }

                AdManager2 amr = AdManager2.getInstance();

                String body = report.toString();
                AdLog.log("FADApiService", "post total:" + body);
                HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder()
                        .setUrl(AdManager2.host + "/api/Total");
                builder.method = HttpMethod.POST;
                builder = builder.addHeader("Content-Type", "application/json; charset=UTF-8");
                builder.body = body;
                // The reply goes to an AdManager2Callback wrapping the shared AdManager2 instance.
                HttpRequest.create(builder, new AdManager2Callback(amr))
                        .execute();
            }
        }).start();
    }


    private static void reportLoadBegin(String posId) {

        upload(null, posId, TOTAL_TYPE_INIT);
    }

    /**
     * Unlike upload, this sends nothing when the config is missing, since the record needs its
     * medium code and serial number.
     */
    public static void reportError(String posId, String e) {

        FadConfig cfg = FadSdk.getInstance().getConfig();
        if (cfg == null) {
            Log.e("FADReport", "配置信息未找到", new Exception("FADConfig null"));
            return;
        }
        ReportRecord record = new ReportRecord();
        record.mediumCode = cfg.mediaCode;
        record.description = e;
        record.serialNo = cfg.serialNo;

        upload(record, posId, TOTAL_TYPE_ERROR);
    }

    private static void reportShow(String posId) {

        upload(null, posId, TOTAL_TYPE_SHOW);
    }

    private static void reportSuccess(String posId) {

        upload(null, posId, TOTAL_TYPE_SUCCESS);
    }

    private static void reportClick(String posId) {
        upload(null, posId, TOTAL_TYPE_CLICK);
    }
}
