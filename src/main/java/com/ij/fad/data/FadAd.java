/*
 * Wraps one loaded ad and reacts to the user. The getters expose fields the loader fills in.
 * onClick opens actionUrl in a browser or hands it to the download service, depending on
 * actionType. Clicks and the first exposure are reported through FadReporter with posId. The
 * activity is held weakly, so actions do nothing once it has been collected or destroyed.
 */
package com.ij.fad.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.ij.f.d.ad.AdItem;
import com.ij.f.d.download.service.FADDLService;
import com.ij.fad.support.FadReporter;

import java.lang.ref.WeakReference;

public final class FadAd implements AdItem {
    public String adCode;
    public int adType;
    public String title;
    public String desc;
    public String iconUrl;
    public String imgUrl;

    public int actionType;
    public String actionUrl;

    /**
     * Shared with the loader that built this ad and may be cleared by the garbage collector at any
     * time, so each use reads it again.
     */
    public WeakReference<Activity> activityRef;

    public String posId;

    /**
     * Guards reportExposure so exposure is uploaded once per instance, however often it is called.
     */
    private boolean reported;

    @Override
    public final String getAdCode() {
        return adCode;
    }

    @Override
    public final int getAdType() {
        return adType;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final String getDesc() {
        return desc;
    }

    @Override
    public final String getIconUrl() {
        return iconUrl;
    }

    @Override
    public final String getImgUrl() {
        return imgUrl;
    }

    @Override
    public final int getActionType() {
        return actionType;
    }

    @Override
    public final String getActionUrl() {
        return actionUrl;
    }

    @Override
    public final void onClick() {
        if (activityRef != null) {
            // 1: open the url in a browser, 0: download the apk
            if (1 == actionType) {
                Activity activity = activityRef == null ? null : activityRef.get();
                String url = actionUrl;
                // isDestroyed needs API 17, so older devices skip that check and only test for a
                // live activity and a non-empty url.
                if (activity != null && url != null && url.length() > 0
                        && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Pins the stock browser component; where it is absent startActivity
                        // throws and the catch retries with a plain implicit intent.
                        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // fall back to any app that can view the url
                        try {
                            Uri uri = Uri.parse(url);
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            Log.e("fad", "openBrowser:" + e1);
                        }
                    }
                }
            } else if (actionType == 0) {
                Activity activity = activityRef == null ? null : activityRef.get();
                String url = actionUrl;
                String name = title;
                if (activity != null && url != null && url.length() > 0
                        && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
                    // The url and title go to the download service as extras; the title is passed
                    // even when null.
                    Intent intent = new Intent(activity, FADDLService.class);
                    intent.putExtra("apk_url", url);
                    intent.putExtra("apk_name", name);
                    activity.startService(intent);
                }
            }
        }
        // Reported on every call, even when nothing was started, e.g. an actionType of 2 or a
        // collected activity.
        FadReporter.upload(null, posId, 4);
    }

    @Override
    public final void reportExposure() {
        if (!reported) {
            reported = true;
            FadReporter.upload(null, posId, 3);
        }
    }
}
