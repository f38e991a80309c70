/*
 * Starts outside actions for an Activity: opening a URL for viewing and handing an APK URL and
 * name to FADDLService. Both first require a non-null activity and a non-empty URL, plus on API 17
 * and later an activity not yet destroyed, and otherwise return silently.
 */
package com.ij.fad.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ij.f.d.download.service.FADDLService;

public final class ActivityLauncher {
    private static void openBrowser(Activity act, String url) {

        boolean havEnv = true;
        if (act == null || url == null || url.length() <= 0) {
            havEnv = false;
        }
        // isDestroyed exists only from API 17, so older versions skip that check.
        if (havEnv && Build.VERSION.SDK_INT >= 17 && act.isDestroyed()) {
            havEnv = false;
        }

        if (!havEnv) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The explicit component names the stock browser; if it is missing, startActivity
            // throws and the catch retries with a plain VIEW intent so the system picks a handler.
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            act.startActivity(intent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The fallback intent carries no NEW_TASK flag; if it fails too, the error is only
                // logged.
                act.startActivity(intent);
            } catch (Exception e2) {
                ThrowableExtension.printStackTrace(e2);
                Log.e("fad", "openBrowser:" + e2);
            }
        }
    }

    private static void startDownloadService(Activity act, String url, String name) {
        boolean havEnv = true;
        if (act == null || url == null || url.length() <= 0) {
            havEnv = false;
        }
        if (havEnv && Build.VERSION.SDK_INT >= 17 && act.isDestroyed()) {
            havEnv = false;
        }

        if (!havEnv) {
            return;
        }
        // The service receives the URL under apk_url and the name under apk_name; the name is not
        // checked and may be null.
        Intent intent = new Intent(act, FADDLService.class);
        intent.putExtra("apk_url", url);
        intent.putExtra("apk_name", name);
        act.startService(intent);

    }

}
