/*
 * Turns downloader lifecycle callbacks into ad analytics events, install reminders and deep-link
 * launches. handleDownloadEvent loads the DownloadInfo by id, skips records with no event flag and
 * reads the ad fields from its extra JSON through buildEventInfo. It then branches on a status
 * code, so that completion, install and each click action take their own path. handleAppInstalled
 * scans downloaded APKs on a background task to find the one matching a new package, replays it as
 * status 4, and logs install_finish from the event model saved in the sp_ad_download_event
 * preferences. handleDownloadFailed reads the same preferences to log download_failed.
 */
package com.ss.android.downloadlib.event;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ss.android.ad.api.download.model.AdModelBuilder;
import com.ss.android.ad.api.model.AdEventModel;
import com.ss.android.download.api.config.listener.DownloadStatusListener;
import com.ss.android.download.api.model.DeepLinkInfo;
import com.ss.android.downloadlib.AdDownloadStore;
import com.ss.android.downloadlib.DownloadListenerHub;
import com.ss.android.downloadlib.manager.AdEventLogger;
import com.ss.android.downloadlib.manager.AppSettings;
import com.ss.android.downloadlib.manager.DeepLinkManager;
import com.ss.android.downloadlib.manager.PendingInstallManager;
import com.ss.android.downloadlib.manager.deeplink.DeepLinkException;
import com.ss.android.downloadlib.manager.dialog.ClickLogger;
import com.ss.android.downloadlib.manager.model.EventParams;
import com.ss.android.downloadlib.manager.model.InstallEventInfo;
import com.ss.android.downloadlib.manager.monitor.DownloadLogger;
import com.ss.android.downloadlib.util.EventModelUtils;
import com.ss.android.downloadlib.util.LogUtils;
import com.ss.android.downloadlib.util.ToolUtils;
import com.ss.android.downloadlib.util.async.AsyncTaskUtils;
import com.ss.android.socialbase.appdownloader.depend.AppDownloadEventHandler;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public final class DownloadEventHandler implements AppDownloadEventHandler {
    /**
     * 应用上下文
     */
    Context context;

    public DownloadEventHandler(Context context) {
        // Only the application context is kept, so the handler does not hold on to an Activity; a
        // null argument throws here.
        this.context = context.getApplicationContext();
    }

    @Override
    public final boolean isNotificationClickHandled() {
        return false;
    }

    @Override
    public final boolean isDownloadPauseHandled() {
        return false;
    }

    @Override
    public final void onDownloadCompleted() {
    }

    /**
     * The meaning of url depends on status: for completion (1) it is the download URL, but for
     * status 4 handleAppInstalled passes the installed package name. Every exception is caught and
     * printed, so a bad record never reaches the caller.
     */
    @Override
    public final void handleDownloadEvent(int id, int status, String url) {
        if (context == null) {
            return;
        }
        try {
            //通过id获取downloadInfo
            Downloader.init(context);
            DownloadInfo downloadInfo = Downloader.getDownloadInfo(id);
            //过滤掉没有拿到的downloadInfo和标志为0的downloadInfo
            if (downloadInfo == null) {
                return;
            }
            if (downloadInfo.getEventFlag() == 0) {
                return;
            }
            //拿到事件需要的一部分参数，之后会用到
            EventParams eventParams = buildEventInfo(downloadInfo);
            //拿到与广告id对应的事件模型
            AdEventModel adEvent = EventModelUtils.findEventModel(eventParams.adId);
            //通过事件模型拿到其中额外的事件参数
            JSONObject extra;
            // When no event model is cached for the ad, extra stays null and click events are
            // logged without extra parameters.
            if (adEvent != null) {
                extra = adEvent.extra;
            } else {
                extra = null;
            }
            // Status codes outside 1 to 7 fall through and are ignored.
            switch (status) {
                case 1:
                    //下载完成事件
                    if (eventParams.adId > 0) {
                        // This is a no-op unless the is_enable_record_download_info setting is 1.
                        recordDownloadInfo(downloadInfo, eventParams.adId);
                        AdDownloadStore store = AdDownloadStore.getInstance();
                        long adId = eventParams.adId;
                        if (adId > 0) {
                            String adIdStr = String.valueOf(adId);
                            SharedPreferences sp = AppSettings.context.getSharedPreferences("sp_ad_download_event", Context.MODE_PRIVATE);
                            // A DownloadFinishTask is queued on the store's executor only when the
                            // preferences hold a non-empty entry under this ad id.
                            if (!TextUtils.isEmpty(sp.getString(adIdStr, ""))) {
                                store.executor.submit(store.new DownloadFinishTask(adIdStr, url, sp));
                            }
                        }
                        // Everything below needs a non-empty log_extra. Ads without one skip
                        // back-dialog recording, install reminders and the finish log.
                        if (!TextUtils.isEmpty(eventParams.logExtra)) {
                            if (eventParams.enableBackDialog) {
                                ClickLogger.getInstance().recordFinishedDownload(downloadInfo.getId(), eventParams.adId,
                                        eventParams.extValue, url, downloadInfo.getTitle(), eventParams.logExtra,
                                        downloadInfo.getTargetFilePath());
                            }
                            PendingInstallManager installManager = PendingInstallManager.getInstance();
                            long downloadId = downloadInfo.getId();
                            long installAdId = eventParams.adId;
                            long extValue = eventParams.extValue;
                            String appName = downloadInfo.getTitle();
                            String logExtra = eventParams.logExtra;
                            String filePath = downloadInfo.getTargetFilePath();
                            //开启了再次安装时，按间隔延迟发送安装消息
                            if (AppSettings.getSettings().optInt("is_enable_start_install_again") == 1) {
                                InstallEventInfo installEventInfo = new InstallEventInfo(downloadId,
                                        installAdId, extValue, url, appName, logExtra, filePath);
                                // Reminders are spaced at least one interval apart. With an
                                // interval of 10000 ms, a delay of 2000 ms and the last reminder
                                // 4000 ms ago, wait is 6000 and the message is sent after 8000 ms.
                                // lastInstallTime then moves 6000 ms into the future, so the next
                                // reminder measures its gap from that point.
                                long elapsed = System.currentTimeMillis() - installManager.lastInstallTime;
                                long delay = AppSettings.getInstallAgainDelay();
                                if (elapsed < AppSettings.getInstallAgainInterval()) {
                                    long wait = AppSettings.getInstallAgainInterval() - elapsed;
                                    delay += wait;
                                    installManager.lastInstallTime = wait + System.currentTimeMillis();
                                } else {
                                    installManager.lastInstallTime = System.currentTimeMillis();
                                }
                                // Message 200 carries the InstallEventInfo to the install
                                // manager's handler after the computed delay.
                                installManager.handler.sendMessageDelayed(installManager.handler.obtainMessage(200, installEventInfo), delay);
                            }
                            DownloadLogger.logDownloadFinished(downloadInfo, eventParams.adId, eventParams.logExtra, url);
                        }
                    }
                    // Listeners are notified on every completion, including downloads without a
                    // positive ad id.
                    notifyDownloadListeners(downloadInfo, url);
                    break;
                case 2:
                    //点击打开事件
                    logClickEvent("click_open", eventParams, extra);
                    break;
                case 3:
                    //点击开始安装事件
                    logClickEvent("click_install", eventParams, extra);
                    break;
                case 4: {
                    //应用安装完成后尝试打开 Deeplink
                    DeepLinkManager.getInstance().recordInstall(url, eventParams.adId);
                    DeepLinkManager deepLinkManager = DeepLinkManager.getInstance();
                    if (deepLinkManager.hasDeepLink(url)) {
                        //取出与包名对应的 Deeplink 信息并从缓存中删除
                        DeepLinkInfo request = deepLinkManager.deepLinks.get(url);
                        if (request != null) {
                            // Removing the cached entry means each stored deep link is attempted
                            // at most once per install.
                            deepLinkManager.deepLinks.remove(url);
                        }
                        try {
                            if (request != null) {
                                DeepLinkManager.logDeepLinkEvent(request, "deeplink_url_app");
                                ToolUtils.openDeepLink(context, request.openUrl, url);
                            }
                        } catch (DeepLinkException e) {
                            // Codes 1 and 2 are handled as a successful open: the success event is
                            // logged and an AdModelBuilder is filled from the request before
                            // e.handle(). Any other code logs deeplink_open_fail.
                            switch (e.getCode()) {
                                case 1:
                                case 2:
                                    DeepLinkManager.logDeepLinkEvent(request, "deeplink_open_success");
                                    AppSettings.getEventLogger();
                                    AdModelBuilder appData = new AdModelBuilder();
                                    appData.adId = request.adId;
                                    appData.logExtra = request.logExtra;
                                    appData.deepLink = new DeepLinkInfo(request.openUrl, request.webUrl, request.webTitle);
                                    appData.packageName = request.packageName;
                                    appData.build();
                                    e.handle();
                                    break;
                                default:
                                    DeepLinkManager.logDeepLinkEvent(request, "deeplink_open_fail");
                                    break;
                            }
                        }
                    }
                    // This runs for every install, whether or not a deep link was cached or
                    // opened.
                    ClickLogger.getInstance().onPackageInstalled(url);
                    break;
                }
                case 5:
                    //点击暂停事件
                    logClickEvent("click_pause", eventParams, extra);
                    break;
                case 6:
                    //点击继续事件
                    logClickEvent("click_continue", eventParams, extra);
                    break;
                case 7:
                    //点击条目事件
                    logClickEvent("click_item", eventParams, extra);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static accessor that the anonymous AsyncTask in handleAppInstalled uses to reach this
     * handler's application context.
     */
    private static Context getContext(DownloadEventHandler downloadEventHandler) {
        return downloadEventHandler.context;
    }

    @Override
    public final void handleAppInstalled(Context context, final String packageName) {
        if (LogUtils.isDebug()) {
            LogUtils.log("launcher_ad", "DownloadReceiver packageName = " + packageName);
        }
        AsyncTaskUtils.execute(new AsyncTask<Void, Void, DownloadInfo>() {
            private DownloadInfo findInstalledDownload() {
                // Inside the task, context is the method parameter, which hides the field, so a
                // null argument or an empty package name ends the scan.
                if (context == null || TextUtils.isEmpty(packageName)) {
                    return null;
                }
                Downloader.init(getContext(DownloadEventHandler.this));
                // Only downloads recorded with the APK MIME type are searched.
                List<DownloadInfo> infos = Downloader.getDownloadInfoList("application/vnd.android.package-archive");
                if (infos == null || infos.isEmpty()) {
                    return null;
                }
                for (DownloadInfo info : infos) {
                    if (info == null) {
                        continue;
                    }
                    if (LogUtils.isDebug()) {
                        LogUtils.log("launcher_ad", "handleAppInstalled id = " + info.getId());
                    }
                    // A download matches when the file at savePath plus name is an APK whose
                    // package equals the installed one. The first match ends the scan, and records
                    // without a name are treated as non-matching.
                    if (!TextUtils.isEmpty(info.name) && ToolUtils.isApkPackageMatched(context, info.savePath + File.separator + info.name, packageName)) {
                        // The match is replayed as status 4, so the deep-link and click-logger
                        // handling run with packageName as url.
                        DownloadEventHandler.this.handleDownloadEvent(info.getId(), 4, packageName);
                        DownloadNotificationManager.getInstance().cancelNotification(info.getId());
                        drainListenerQueue();
                        return info;
                    } else {
                        // Every non-matching APK that carries an event flag logs its own
                        // match-failure event, so one install can emit several.
                        DownloadEventHandler.logPackageMatchFailure(DownloadEventHandler.this, info.getId(), packageName);
                    }
                }
                return null;
            }

            @Override
            protected final DownloadInfo doInBackground(Void... voids) {
                return findInstalledDownload();
            }

            @Override
            protected final void onPostExecute(DownloadInfo downloadInfo) {
                super.onPostExecute(downloadInfo);
                if (downloadInfo == null) {
                    drainListenerQueue();
                } else {
                    PendingInstallManager installManager = PendingInstallManager.getInstance();
                    String pkgName = packageName;
                    // install_finish is sent at most once per package: the pending entry is
                    // removed here, packages already in handledPackages are skipped, and the
                    // stored model is deleted after logging.
                    if (installManager.getPendingPackages().containsKey(pkgName)) {
                        final String adTag = installManager.getPendingPackages().remove(pkgName);
                        AdDownloadStore store = AdDownloadStore.getInstance();
                        if (!TextUtils.isEmpty(adTag) && !store.handledPackages.contains(pkgName)) {
                            SharedPreferences sp = AppSettings.context.getSharedPreferences("sp_ad_download_event", Context.MODE_PRIVATE);
                            String eventModelStr = sp.getString(adTag, "");
                            if (!TextUtils.isEmpty(eventModelStr)) {
                                try {
                                    AdEventModel event = AdEventModel.fromJson(new JSONObject(eventModelStr));
                                    // A stored model that names a different package is neither
                                    // logged nor deleted.
                                    if (TextUtils.equals(event.packageName, pkgName)) {
                                        event.extValue = 3;
                                        AdEventLogger.logEvent(AppSettings.getEventCategory(), "install_finish", event.isAd, event.adId, event.logExtra, event.extValue, AdDownloadStore.buildEventExtra(event, 3), 2);
                                        sp.edit().remove(adTag).apply();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

        }, new Void[0]);
        DeepLinkManager.getInstance().checkPackage(packageName);
    }

    @Override
    public final void handleDownloadFailed(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return;
        }
        drainListenerQueue();
        try {
            String extraJson = downloadInfo.extra;
            long adId = 0;
            if (!TextUtils.isEmpty(extraJson)) {
                adId = ToolUtils.getLong(new JSONObject(extraJson), "extra");
            }
            AdDownloadStore.getInstance();
            long downloadTime = downloadInfo.downloadTime;
            try {
                String adIdStr = String.valueOf(adId);
                // Nothing is logged unless an event model is stored under this ad id.
                String eventModelStr = AppSettings.context.getSharedPreferences("sp_ad_download_event", Context.MODE_PRIVATE).getString(adIdStr, "");
                if (!TextUtils.isEmpty(eventModelStr)) {
                    AdEventModel event = AdEventModel.fromJson(new JSONObject(eventModelStr));
                    JSONObject eventExtra = AdDownloadStore.buildEventExtra(event, -1);
                    eventExtra.putOpt("download_time", downloadTime);
                    eventExtra.putOpt("fail_status", 1012);
                    // The ad id reported is the one taken from the download, not from the stored
                    // model.
                    AdEventLogger.logEvent(AppSettings.getEventCategory(), "download_failed", event.isAd, adId, event.logExtra, event.extValue, eventExtra, 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过参数对象将广告信息部分组装到事件参数中
     *
     * @param downloadInfo 下载信息，可以通过downloadInfo拿到需要的部分参数
     * @return 事件参数对象
     */
    static EventParams buildEventInfo(DownloadInfo downloadInfo) {
        String jsonObjectString = downloadInfo.extra;
        long adId = 0, extValue = 0;
        String logExtra = "";
        boolean enableMonitorSetting = false;
        // On malformed JSON the stack trace is printed and the defaults remain: adId 0, an empty
        // logExtra, no back dialog and extValue 0. Fields parsed before the failure keep their
        // values.
        try {
            if (!TextUtils.isEmpty(jsonObjectString)) {
                JSONObject json = new JSONObject(jsonObjectString);
                // The ad id is stored under the key extra inside the download's extra JSON.
                adId = ToolUtils.getLong(json, "extra");

                logExtra = json.optString("log_extra");
                enableMonitorSetting = json.optBoolean("is_enable_backdialog");
                extValue = ToolUtils.getLong(json, "ext_value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventParams.Builder builder = new EventParams.Builder();
        builder.adId = adId;
        builder.logExtra = logExtra;
        builder.enableBackDialog = enableMonitorSetting;
        builder.extValue = extValue;

        EventParams eventParams = new EventParams(builder);
        return eventParams;
    }

    /**
     * Calls onDownloadFinished on each registered listener in the hub's order. An exception from
     * one listener skips the rest and is caught in handleDownloadEvent.
     */
    private static void notifyDownloadListeners(DownloadInfo downloadInfo, String url) {
        for (DownloadStatusListener downloadStatusChangeListener : DownloadListenerHub.getInstance().listeners) {
            downloadStatusChangeListener.onDownloadFinished(downloadInfo, url);
        }
    }

    private static void drainListenerQueue() {
        for (DownloadStatusListener downloadStatusChangeListener : DownloadListenerHub.getInstance().listeners) {
        }
    }

    private static void removeAdTask(String url) {
        DeepLinkManager.getInstance().checkPackage(url);
    }

    /**
     * isAd is true only for a positive ad id with a non-empty log_extra. Click events use a fixed
     * category rather than AppSettings.getEventCategory().
     */
    private static void logClickEvent(String eventTag, EventParams eventParams, JSONObject extra) {
        if (TextUtils.isEmpty(eventTag) || eventParams == null) {
            return;
        }
        AdEventLogger.logEvent("download_notificaion", eventTag,
                eventParams.adId > 0 && !TextUtils.isEmpty(eventParams.logExtra),
                eventParams.adId, eventParams.logExtra, eventParams.extValue, extra, 1);
    }

    /**
     * Logs deeplink_installed_package_name_match_fail with isAd set to true. Downloads that are
     * missing or have event flag 0 are skipped, and failures are printed.
     */
    private void logPackageMatchFailure(int id, String packageName) {
        if (this.context == null) {
            return;
        }
        try {
            //通过id获取downloadInfo
            Downloader.init(this.context);
            DownloadInfo downloadInfo = Downloader.getDownloadInfo(id);
            //过滤掉没有拿到的downloadInfo和标志为0的downloadInfo
            if (downloadInfo == null) {
                return;
            }
            if (downloadInfo.getEventFlag() == 0) {
                return;
            }
            //拿到事件需要的一部分参数，之后会用到
            EventParams eventParams = buildEventInfo(downloadInfo);
            //事件需要的附加参数
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("package_name", packageName);
            AdEventLogger.logEvent(AppSettings.getEventCategory(),
                    "deeplink_installed_package_name_match_fail", true,
                    eventParams.adId, eventParams.logExtra, eventParams.extValue, jsonObject, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static form called from the anonymous AsyncTask. It uses the handler's stored context and
     * applies the same filtering and event as the instance method.
     */
    private static void logPackageMatchFailure(DownloadEventHandler downloadEventHandler, int id, String packageName) {
        if (downloadEventHandler.context == null) {
            return;
        }
        try {
            //通过id获取downloadInfo
            Downloader.init(downloadEventHandler.context);
            DownloadInfo downloadInfo = Downloader.getDownloadInfo(id);
            //过滤掉没有拿到的downloadInfo和标志为0的downloadInfo
            if (downloadInfo == null) {
                return;
            }
            if (downloadInfo.getEventFlag() == 0) {
                return;
            }
            //拿到事件需要的一部分参数，之后会用到
            EventParams eventParams = buildEventInfo(downloadInfo);
            //事件需要的附加参数
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("package_name", packageName);
            AdEventLogger.logEvent(AppSettings.getEventCategory(),
                    "deeplink_installed_package_name_match_fail", true,
                    eventParams.adId, eventParams.logExtra, eventParams.extValue, jsonObject, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the setting is 1, with 0 as the default. It snapshots the URL, title,
     * progress, chunk count, network quality and download time into a JSON string under the extra
     * column, saves it keyed by the ad id, and drops any failure without logging.
     */
    private static void recordDownloadInfo(DownloadInfo downloadInfo, long adId) {
        boolean isEnableRecordDownloadInfo = AppSettings.getSettings().optInt("is_enable_record_download_info", 0) == 1;
        if (!isEnableRecordDownloadInfo) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            JSONObject extra = new JSONObject();
            extra.put("download_url", downloadInfo.url);
            extra.put("app_name", downloadInfo.getTitle());
            extra.put("cur_bytes", downloadInfo.getCurBytes());
            extra.put("total_bytes", downloadInfo.totalBytes);
            extra.put("chunk_count", downloadInfo.chunkCount);
            extra.put("network_quality", downloadInfo.networkQuality);
            extra.put("download_time", downloadInfo.downloadTime);
            values.put("extra", extra.toString());
            AdDownloadStore.getInstance().saveDownloadExtra(String.valueOf(adId), values);
        } catch (Exception e) {
        }
    }
}
