/*
 * Drives one downloadable ad item for any number of keyed status listeners, from looking up an
 * existing task to starting, cancelling and reporting it. bind() sets the controller active and
 * runs a QueryTask, which finds any stored DownloadInfo on a background thread. Its onPostExecute
 * on the main thread then adopts, resets or synthesises the tracked model and dispatches it.
 * handleDownload() first tries to open the app, and otherwise decides between a toast, a
 * config-only branch and starting the download. Download progress is turned into handler messages
 * that handleMsg converts into listener callbacks, and unbind() stops all of this once the last
 * listener is gone. withAdModel must run before bind or handleDownload, because startQueryTask
 * reads adInfo and the helper is only created by the with* methods.
 */
package com.ss.android.downloadlib.manager;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ss.android.ad.api.model.AdDownloadModel;
import com.ss.android.ad.api.model.DefaultEventConfig;
import com.ss.android.ad.api.record.ModelRecord;
import com.ss.android.download.api.info.AppLinkInfo;
import com.ss.android.download.api.info.DownloadShortInfo;
import com.ss.android.download.api.model.AdModel;
import com.ss.android.download.api.model.DefaultDownloadConfig;
import com.ss.android.download.api.model.DownloadConfig;
import com.ss.android.download.api.model.DownloadEventConfig;
import com.ss.android.download.api.model.DownloadStatusListener;
import com.ss.android.downloadlib.DownloadLib;
import com.ss.android.downloadlib.callback.StartCallback;
import com.ss.android.downloadlib.manager.record.InstallRecordManager;
import com.ss.android.downloadlib.utils.ResourceUtils;
import com.ss.android.downloadlib.utils.ToolUtils;
import com.ss.android.downloadlib.utils.WeakHandler;
import com.ss.android.downloadlib.utils.async.AsyncTaskUtils;
import com.ss.android.socialbase.appdownloader.AppDownloader;
import com.ss.android.socialbase.appdownloader.DownloadStatusConverter;
import com.ss.android.socialbase.appdownloader.depend.DownloadCancelListener;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.listener.DownloadListener;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Implements DownloadHandler for callers and WeakHandler.Callback, so that messages posted to
 * handler arrive in handleMsg.
 */
public class DownloadController implements DownloadHandler, WeakHandler.Callback {

    // 接收回调
    private final WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);
    private static final String LOG_TAG = DownloadController.class.getSimpleName();
    /**
     * Keyed by the caller's key: putting an existing key replaces its listener, null listeners are
     * never stored, and a ConcurrentHashMap lets dispatch loops iterate while keys are added or
     * removed.
     */
    private Map<Integer, DownloadStatusListener> listeners = new ConcurrentHashMap();
    // 是否在接收回调
    private boolean active;
    // 最后一次注销全部回调的时间
    private long lastStopTime;
    // 下载任务
    private DownloadInfo downloadModel;
    /**
     * One shared summary object, created on first use and updated in place by handleMsg for what
     * == 3 messages.
     */
    private DownloadShortInfo downloadEvent;
    /**
     * Created only by getDownloadHelper, which the with* methods call; checkAndStart,
     * handleDownload, handleMsg and unbind read it directly and would throw NullPointerException
     * if no with* call ran first.
     */
    private DownloadHelper downloadHelper;
    /**
     * Registered with Downloader per download id so that task progress reaches handler as
     * messages; it is detached by id in onPostExecute and unbind.
     */
    private DownloadListener downloadCallback = new DownloadHelper.MessageListener(handler);

    private AdModel adInfo = null;
    private DownloadConfig downloadConfig = null;
    private DownloadEventConfig eventConfig = null;
    /**
     * True when the effective config's auto-open mode is 0; it blocks the direct-open branch in
     * handleDownload and turns handleOpenOnAd's permit into 2.
     */
    private boolean autoOpenDisabled;
    /**
     * At most one lookup is tracked; startQueryTask and unbind cancel it if it has not finished.
     */
    private QueryTask queryTask;

    /**
     * Starts only when the tracked info is valid and either the ad's app is not installed or the
     * mode is break-install; a null helper adModel makes the first test false, but the second can
     * still pass.
     */
    private void checkAndStart(@NonNull Context context){
        boolean startProgress = DownloadHelper.isDownloadInfoValid(downloadModel) && downloadHelper.adModel != null
                && !ToolUtils.isInstalledApp(GlobalInfo.appContext, downloadHelper.adModel.getPackageName());
        if(startProgress || (DownloadHelper.isDownloadInfoValid(downloadModel) && DownloadUtils.isBreakInstallMode(downloadHelper.downloadMode))){
            startDownloadTask(context);
        }else {
            GlobalInfo.getActionListener();
            getEventConfig();
            getDownloadConfig();
        }
    }


    /**
     * Looks up a stored task for the ad's URL off the main thread, then reconciles downloadModel
     * and listeners on the main thread in onPostExecute.
     */
    final class QueryTask extends AsyncTask<String, String, DownloadInfo> {
        private QueryTask() {
        }

        @Override
        protected DownloadInfo doInBackground(String... params) {

            // A null argument array or an empty URL yields null, which onPostExecute handles the
            // same way as finding no task.
            if (params == null || (params.length > 0 && TextUtils.isEmpty(params[0]))) {
                return null;
            }
            if(getAppContext() == null){
                return null;
            }

            DownloadInfo downloadInfo = null;

            String downloadUrl = params[0];
            // An ad with a file path is looked up by URL plus path through Downloader; otherwise
            // AppDownloader looks it up by URL alone.
            if (adInfo != null && !TextUtils.isEmpty(adInfo.getFilePath())){
                Downloader.init(getAppContext());
                downloadInfo = Downloader.getDownloadInfo(downloadUrl , adInfo.getFilePath());
            }else {
                AppDownloader.getInstance();
                downloadInfo = AppDownloader.getAppDownloadInfo(getAppContext(), downloadUrl);
            }
            return downloadInfo;
        }

        @Override
        protected void onPostExecute(DownloadInfo downloadInfo) {
            super.onPostExecute(downloadInfo);

            Context context = getAppContext();
            // A cancelled or superseded lookup changes nothing, so an older query cannot overwrite
            // state set by a newer one.
            if(isCancelled() || adInfo == null || context == null){
                return;
            }

            try{
                boolean isInstalled = ToolUtils.isInstalledApp(getAppContext(), adInfo.getPackageName());

                boolean isStale = false;
                // Staleness is checked only for a found task with a nonzero id while the app is
                // not installed; an installed app never marks the task stale.
                if(downloadInfo != null && downloadInfo.getId() != 0 && !isInstalled){
                    Downloader.init(context);
                    isStale = Downloader.isStale(downloadInfo);
                }

                // A missing task, id 0 or a stale task counts as no usable task, so the callback
                // is detached from the previous model's id.
                if(downloadInfo == null || downloadInfo.getId() == 0 || isStale){

                    if(downloadModel != null){
                        Downloader.init(context);
                        Downloader.removeListener(downloadModel.getId());
                    }

                    if(isInstalled){

                        // If the app is installed and there is no model, a model is built for the
                        // ad URL with status -3, the status that startDownloadTask and handleMsg
                        // treat as completed.
                        if(DownloadController.this.downloadModel == null){
                            DownloadController.this.downloadModel = new DownloadInfo.Builder(adInfo.getDownloadUrl()).build();
                            DownloadController.this.downloadModel.setStatus(-3);
                        }

                        downloadHelper.dispatchInfo(context, DownloadController.this.downloadModel, getDownloadEvent(), listeners);
                    }else {
                        // If the app is not installed, every listener is told it is idle and the
                        // model is cleared, so the next start goes through checkBeforeStart as a
                        // new task.
                        if(!listeners.isEmpty()){
                            for (DownloadStatusListener listener : listeners.values()) {
                                listener.onIdle();
                            }
                        }
                        DownloadController.this.downloadModel = null;
                    }
                }else {
                    // The found task's id is detached first and reattached only in the else
                    // branch, so the callback stays registered only when the found task is
                    // adopted.
                    Downloader.init(context);
                    Downloader.removeListener(downloadInfo.getId());

                    // A current model with status -4 or -1 is dropped instead of being replaced,
                    // yet the found info is still dispatched below.
                    if(downloadModel != null && (downloadModel.getStatus() == -4 || downloadModel.getStatus() == -1)){
                        downloadModel = null;

                    }else {

                        DownloadController.this.downloadModel = downloadInfo;
                        Downloader.init(context);
                        Downloader.addListener(downloadModel.getId(), downloadCallback);
                    }
                    downloadHelper.dispatchInfo(context, downloadInfo, getDownloadEvent(), listeners);
                }

                // For forced-update ads, file_status is sent once per bind cycle (unbind resets
                // the flag) with value 1 if the event's file path exists and 2 otherwise. The
                // stored record keyed by the ad id string, e.g. "42", is then marked force_update
                // = 1.
                DownloadHelper helper = downloadHelper;
                DownloadShortInfo event = getDownloadEvent();
                if(helper.adModel.isAd() && DownloadUtils.isForceUpdate(helper.adModel)){
                    if(!helper.fileStatusReported){
                        long id = helper.adModel.getId();
                        long oldValue = event != null && ToolUtils.isFileExist(event.filePath) ? 1L : 2L;
                        JSONObject extra = helper.adModel.getExtra();
                        DownloadUtils.sendStatusEvent(GlobalInfo.getEventLogger(), "file_status", true, id, helper.adModel.getLogExtra(), oldValue, extra, 2);
                        helper.fileStatusReported = true;
                    }
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("ext_value", helper.adModel.getExtraValue());
                    contentValues.put("force_update", 1);
                    DownloadLib.getInstance();
                    DownloadLib.updateRecord(String.valueOf(helper.adModel.getId()), contentValues);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a what == 3 message carrying a DownloadInfo; handleMsg adopts it as downloadModel when
     * the controller is active and has listeners.
     */
    private void sendDownloadMessage(DownloadInfo info) {
        Message message = Message.obtain();
        message.what = 3;
        message.obj = info;
        handler.sendMessage(message);
    }

    // ----------------- callback listener setting -----------------

    private DownloadController putListener(int id, DownloadStatusListener listener) {
        // Null listeners are ignored, so a key already present keeps its old listener.
        if (listener != null) {
            listeners.put(id, listener);
        }
        return this;
    }

    private DownloadController setEventConfig(DownloadEventConfig config) {
        // A null config is stored as null, and the helper then receives a newly built
        // DefaultEventConfig.
        this.eventConfig = config;
        getDownloadHelper().updateEventConfig(getEventConfig());
        return this;
    }

    private DownloadController setDownloadConfig(DownloadConfig config) {
        this.downloadConfig = config;
        // With no config set, the mode is read from a fresh DefaultDownloadConfig.
        autoOpenDisabled = (getDownloadConfig().getAutoOpenMode() == 0);

        getDownloadHelper().downloadConfig = getDownloadConfig();
        return this;
    }

    private DownloadController setAdInfo(AdModel info) {
        if (info != null) {
            this.adInfo = info;
            // The cast requires the model to be an AdDownloadModel; any other AdModel throws
            // ClassCastException here.
            if(DownloadUtils.isForceUpdate(adInfo)){
                ((AdDownloadModel)adInfo).modelType = 3L;
            }
            DownloadHelper helper = getDownloadHelper();
            // Assigns the helper's adModel first, then reads the deep link from that same model.
            helper.deepLink = (helper.adModel = adInfo).getDeepLink();
        }
        return this;
    }

    /**
     * Listeners hear onDownloadStart before the task is created, so they are notified even when
     * creation fails.
     */
    private void startDownload(@NonNull Context context){

        for (DownloadStatusListener listener : listeners.values()) {
            listener.onDownloadStart(adInfo, getEventConfig());
        }

        // A result of 0 takes the failure branch; any other value counts as a created task.
        int dt = downloadHelper.startDownload(context, downloadCallback);
        if (dt != 0) {
            // onTaskCreated fires only when no model existed before, that is, on first creation
            // rather than on a restart.
            if(downloadModel == null){
                downloadHelper.onTaskCreated();
            }
            downloadHelper.bindDownloadInfo(context, downloadModel);

            if(getDownloadConfig().shouldPersistModel()){
                DownloadLib.getInstance().addModel(new ModelRecord(adInfo));
            }

        } else {
            // Failure is reported as a synthetic info with status -1 posted through handler, so
            // listeners receive it through handleMsg like any real update.
            DownloadInfo info = new DownloadInfo.Builder(adInfo.getDownloadUrl())
                    .build();
            info.setStatus(-1);
            sendDownloadMessage(info);
            DownloadHelper helper = downloadHelper;
            if(helper.downloadConfig != null && helper.downloadConfig.isEnableEvent()){
                String tag = helper.downloadConfig.getTag();
                String label = helper.downloadConfig.getFailedLabel();
                // An empty tag falls back to "embeded_ad" and an empty label to "download_failed".
                DownloadUtils.sendFailEvent(TextUtils.isEmpty(tag) ? "embeded_ad" : tag,
                        TextUtils.isEmpty(label) ? "download_failed" : label,
                        helper.downloadConfig.getExtraEvent(), helper.adModel);
            }
        }

        if(downloadModel == null){

            boolean isClickContinue  = downloadHelper.controller != null && downloadHelper.controller.getClickMode() == 1;
            if(isClickContinue){
                GlobalInfo.getActionListener();
                getEventConfig();
                getDownloadConfig();
            }
        }
    }

    /**
     * An existing model with status -3, or one that Downloader reports as still downloading, is
     * handed to AppDownloader's click handling and reattached instead of being started again.
     */
    private void startDownloadTask(@NonNull Context context) {
        DownloadInfo info = this.downloadModel;
        if (info != null) {
            boolean resumable = info.getStatus() == -3;
            if(!resumable){
                Downloader.init(context);
                resumable = Downloader.isDownloading(info.getId());
            }
            if(resumable){
                downloadHelper.bindDownloadInfo(context, downloadModel);

                AppDownloader.getInstance();
                AppDownloader.handleStatusClick(context, info.getId(), info.getStatus());


                // Id 0 means no real task exists, so no callback is registered for it.
                if(info.getId() != 0 && downloadCallback != null){
                    Downloader.init(context);
                    Downloader.addListener(info.getId(), downloadCallback);

                }

                if(info.getStatus() == -3){
                    downloadHelper.handleDownloadSuccess();
                }

                return;
            }
        }

        // Start type 2 marks a fresh task, while resumeDownload and handleOpenOnAd set 1.
        if(downloadModel == null){
            downloadHelper.setStartType(2L);
        }
        // The download starts only through onProceed; onAbort leaves everything as it was.
        downloadHelper.checkBeforeStart(context, new StartCallback() {
            @Override
            public void onProceed() {
                startDownload(context);
            }
            @Override
            public void onAbort() {
            }
        });
    }

    /**
     * After starting, download modes 1 and 2 with a deep link store an AppLinkInfo under the
     * package name, and an empty open URL removes any earlier entry for that package.
     */
    private void startAndRecordLink(@NonNull Context context){
        startDownloadTask(context);
        DownloadHelper helper = this.downloadHelper;
        int mode = helper.downloadMode;
        // 保存可直接打开应用的链接信息
        if((mode == 2 || mode == 1) && helper.deepLink != null){
            AppLinkInfo linkInfo = new AppLinkInfo();
            linkInfo.adId = helper.adModel.getId();
            linkInfo.extValue = helper.adModel.getExtraValue();
            linkInfo.openUrl = helper.deepLink.openUrl;
            linkInfo.logExtra = helper.adModel.getLogExtra();
            AppLinkStore store = AppLinkStore.getInstance();
            String packageName = helper.adModel.getPackageName();
            if(!TextUtils.isEmpty(linkInfo.openUrl)){
                store.appLinks.put(packageName, linkInfo);
            }else {
                store.appLinks.remove(packageName);
            }
            helper.onLinkRecorded();
        }
    }


    /**
     * Runs the same steps as startDownload: notify listeners, create the task, and on a result of
     * 0 post the synthetic failure and send the fail event.
     */
    private void startAndNotify(@NonNull Context context){

        for (DownloadStatusListener listener : listeners.values()) {
            listener.onDownloadStart(adInfo, getEventConfig());
        }

        int dt = downloadHelper.startDownload(context, downloadCallback);
        if (dt != 0) {
            if(downloadModel == null){
                downloadHelper.onTaskCreated();
            }
            downloadHelper.bindDownloadInfo(context, downloadModel);

            if(getDownloadConfig().shouldPersistModel()){
                DownloadLib.getInstance().addModel(new ModelRecord(adInfo));
            }

        } else {
            DownloadInfo info = new DownloadInfo.Builder(adInfo.getDownloadUrl())
                    .build();
            info.setStatus(-1);
            sendDownloadMessage(info);
            DownloadHelper helper = downloadHelper;
            if(helper.downloadConfig != null && helper.downloadConfig.isEnableEvent()){
                String tag = helper.downloadConfig.getTag();
                String label = helper.downloadConfig.getFailedLabel();
                DownloadUtils.sendFailEvent(TextUtils.isEmpty(tag) ? "embeded_ad" : tag,
                        TextUtils.isEmpty(label) ? "download_failed" : label,
                        helper.downloadConfig.getExtraEvent(), helper.adModel);
            }
        }

        if(downloadModel == null){

            boolean isClickContinue  = downloadHelper.controller != null && downloadHelper.controller.getClickMode() == 1;
            if(isClickContinue){
                GlobalInfo.getActionListener();
                getEventConfig();
                getDownloadConfig();
            }
        }
    }

    /**
     * Null until the global context is set; callers that need it return early.
     */
    private static Context getAppContext(){
        return GlobalInfo.appContext;
    }

    private boolean hasDownloadTask() {
        return downloadModel != null;
    }

    /**
     * Chooses a permit: 0 starts the download, 1 shows a toast and 2 sets start type 1. Example:
     * app installed, not break-install, auto-open allowed, canOpenDirectly false gives 1;
     * auto-open disabled gives 2 whatever canOpenDirectly says; app not installed gives 0.
     */
    private void handleOpenOnAd(){
        Context context = getAppContext();
        if(context == null){
            // 未初始化不处理
            return;
        }

        boolean isInstalled = ToolUtils.isInstalledApp(GlobalInfo.appContext, downloadHelper.adModel.getPackageName());
        boolean isBreakInstall = DownloadUtils.isBreakInstallMode(downloadHelper.downloadMode);
        boolean alreadyUseDownloadUrl = isInstalled && !isBreakInstall;

        int permit = 0;
        if(alreadyUseDownloadUrl){
            if(autoOpenDisabled || !DownloadHelper.canOpenDirectly()){
                permit = autoOpenDisabled ? 2 : 1;
            }
        }

        switch (permit){
            case 1:
                // 提示不允许打开第三方应用
                GlobalInfo.getToastHandler().showToast(getAppContext(), ResourceUtils.getString("ttdownloader_open_third_app_denied"), null, 0);
                break;
            case 2:
                downloadHelper.setStartType(1L);
                GlobalInfo.getActionListener();
                getEventConfig();
                getDownloadConfig();
                break;
            default:
                startAndRecordLink(context);
                break;
        }
    }

    private void resumeDownload(){
        // Start type is set before the context check, so it changes even when the method returns
        // early.
        downloadHelper.setStartType(1L);

        Context context = getAppContext();
        if(context == null){
            // 未初始化不处理
            return;
        }

        // Same start condition as checkAndStart.
        boolean start = DownloadHelper.isDownloadInfoValid(downloadModel) && downloadHelper.adModel != null
                && !ToolUtils.isInstalledApp(GlobalInfo.appContext, downloadHelper.adModel.getPackageName());
        if(start || (DownloadHelper.isDownloadInfoValid(downloadModel) && DownloadUtils.isBreakInstallMode(downloadHelper.downloadMode))){
            startDownloadTask(context);
        }else {
            GlobalInfo.getActionListener();
            getEventConfig();
            getDownloadConfig();
        }
    }


    // ----------------------- getter/setter -----------------------

    private DownloadHelper getDownloadHelper() {
        // Created once and kept, so configs and the ad model written into it persist across calls.
        if (downloadHelper == null) {
            downloadHelper = new DownloadHelper();
        }
        return downloadHelper;
    }

    @NonNull
    private DownloadConfig getDownloadConfig() {
        // When unset, each call builds a new default, so nothing written to the returned object is
        // kept.
        return downloadConfig == null ? new DefaultDownloadConfig() : downloadConfig;
    }

    @NonNull
    private DownloadEventConfig getEventConfig() {
        return eventConfig == null ? new DefaultEventConfig() : eventConfig;
    }

    private void startQueryTask(){
        // Cancels an unfinished earlier lookup so only the newest result updates state; adInfo
        // must be non-null here, and doInBackground reads only the URL.
        if (queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED) {
            queryTask.cancel(true);
        }
        queryTask = new QueryTask();
        AsyncTaskUtils.execute(queryTask, new String[]{adInfo.getDownloadUrl(), adInfo.getPackageName()});
    }

    private DownloadShortInfo getDownloadEvent(){
        // Created lazily and then reused, so handleMsg updates the same object each time.
        if (downloadEvent == null){
            downloadEvent = new DownloadShortInfo();
        }
        return downloadEvent;
    }

    @Override
    public DownloadHandler withListener(int key, DownloadStatusListener listener) {
        // Null listeners are ignored; an existing key is replaced.
        if (listener != null) {
            listeners.put(key, listener);
        }
        return this;
    }

    @Override
    public DownloadHandler withEventConfig(DownloadEventConfig config) {
        this.eventConfig = config;
        // Same as setEventConfig: a null config gives the helper a fresh default.
        getDownloadHelper().updateEventConfig(getEventConfig());
        return this;
    }

    @Override
    public DownloadHandler withDownloadConfig(DownloadConfig config) {
        this.downloadConfig = config;
        // Mode 0 disables auto-open; a null config reads the default's mode.
        autoOpenDisabled = (DownloadController.this.getDownloadConfig().getAutoOpenMode() == 0);

        getDownloadHelper().downloadConfig = getDownloadConfig();
        return this;
    }

    @Override
    public DownloadHandler withAdModel(AdModel info) {
        // Null leaves the current model unchanged; forced-update models get modelType 3, which
        // needs an AdDownloadModel.
        if (info != null) {
            this.adInfo = info;
            if(DownloadUtils.isForceUpdate(adInfo)){
                ((AdDownloadModel)adInfo).modelType = 3L;
            }
            DownloadHelper helper = getDownloadHelper();
            helper.deepLink = (helper.adModel = adInfo).getDeepLink();
        }
        return this;
    }

    @Override
    public void bind() {
        // Active is set before the query so the results it causes are not dropped by handleMsg.
        active = true;
        startQueryTask();
    }

    @Override
    public boolean unbind(int key) {
        // Key 0 removes every listener; any other key removes only its own.
        if(key == 0){
            listeners.clear();
        }else {
            listeners.remove(key);
        }

        // listener全部注销之后
        if(listeners.isEmpty()){
            // When no listeners remain, the controller deactivates, records the stop time,
            // detaches the callback and cancels the lookup. It then re-arms the file_status
            // report, hands any pending progress callback a single null before dropping it, and
            // clears queued messages. Only then does it return true.
            this.active = false;
            this.lastStopTime = System.currentTimeMillis();
            Context context = getAppContext();
            if(context != null && downloadModel != null){
                Downloader.init(context);
                Downloader.removeListener(downloadModel.getId());
            }

            if (queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED) {
                queryTask.cancel(true);
            }
            DownloadHelper helper = downloadHelper;
            helper.fileStatusReported = false;
            if(helper.progressCallback != null){
                helper.progressCallback.onDownloadInfoReady(null);
                helper.progressCallback = null;
            }
            handler.removeCallbacksAndMessages(null);
            return true;
        }
        return false;
    }

    @Override
    public void handleMsg(Message msg) {
        // Messages that arrive while inactive or without listeners are discarded, including
        // pending what == 3 infos.
        if (msg == null || !active || listeners.isEmpty()) {
            return;
        }

        // A what == 3 message replaces the tracked model before dispatch, so failures from
        // startDownload become the model too.
        if(msg.what == 3){
            downloadModel = (DownloadInfo) msg.obj;
        }

        DownloadHelper helper = downloadHelper;
        Context context = getAppContext();

        DownloadShortInfo event = getDownloadEvent();
        Map<Integer, DownloadStatusListener> listeners = this.listeners;
        if (msg != null && listeners != null && !listeners.isEmpty()) {
            DownloadInfo info = null;
            int status = 0;
            int percent = 0;
            if (msg.what == 3) {
                info = (DownloadInfo) msg.obj;

                event.update(info);

                status = DownloadStatusConverter.convert(info.getStatus());
                // A zero or negative total leaves percent at 0; the multiplication happens in long
                // arithmetic first, so 512 of 2048 bytes gives 51200 / 2048 = 25.
                if(info.totalBytes > 0){
                    percent = (int) (info.getCurBytes() * 100 / info.totalBytes);
                }
            } else if (msg.what == 1 || msg.what == 2) {
                // For what 1 and 2, arg1 carries the converted status and arg2 the percent, and
                // the message's own summary replaces the shared one, which stays untouched.
                event = (DownloadShortInfo) msg.obj;
                status = msg.arg1;
                percent = msg.arg2;
            }

            for (DownloadStatusListener listener : listeners.values()) {
                switch (msg.what) {
                    case 1:
                        // For what == 1, status 1 is active, 2 is paused, and 3 is resolved by the
                        // event's status: 16 failed, 32 installed, 8 finished or installed.
                        switch (status) {
                            case 1:
                                listener.onDownloadActive(event, percent);
                                break;

                            case 2:
                                listener.onDownloadPaused(event, percent);
                                break;
                            case 3:
                                if(event != null){
                                    if (event.status == 16){
                                        listener.onDownloadFailed(event);
                                    }else if(event.status == 32){
                                        listener.onInstalled(event);
                                    } else if(event.status == 8) {

                                        // The install record is written only when the helper's
                                        // controller enables recording.
                                        if(helper.controller != null && helper.controller.isRecordEnabled()){
                                            InstallRecordManager.getInstance().record(event.id, helper.adModel.getId(), helper.adModel.getExtraValue(), helper.adModel.getPackageName(), helper.adModel.getName(), helper.adModel.getLogExtra(), event.filePath);
                                        }

                                        // A finished file whose package is already installed is
                                        // reported as installed instead of finished.
                                        if (ToolUtils.isInstalledApp(context, helper.adModel.getPackageName())) {
                                            listener.onInstalled(event);
                                        } else {
                                            listener.onDownloadFinished(event);
                                        }
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                        break;


                    case 2:
                        // For what == 2, statuses 1 and 2 map the other way round (1 paused, 2
                        // active); -1 reports active at 0 percent.
                        switch (status) {
                            case 1:
                                listener.onDownloadPaused(event, percent);
                                break;

                            case 2:
                                listener.onDownloadActive(event, percent);
                                break;
                            case 3:
                                if(event != null){
                                    if(event.status == 16){
                                        listener.onDownloadFailed(event);
                                    }
                                }
                                break;
                            case -1:
                                listener.onDownloadActive(event, 0);
                                break;

                            default:
                                break;
                        }
                        break;

                    case 3:
                        switch (status) {
                            case 1:
                                // The progress callback receives the info once, on the first
                                // active update with a known size, and is then cleared.
                                if(helper.progressCallback != null && info != null && info.totalBytes > 0){
                                    helper.progressCallback.onDownloadInfoReady(info);
                                    helper.progressCallback = null;
                                }
                                listener.onDownloadActive(event, percent);
                                break;

                            case 2:
                                listener.onDownloadPaused(event, percent);
                                break;
                            case 3:
                                // Raw status -4 reports idle, -1 failed, and -3 installed or
                                // finished, depending on whether the package is installed now.
                                if(info != null){
                                    if(info.getStatus() == -4){
                                        listener.onIdle();
                                    }else if(info.getStatus() == -1){
                                        listener.onDownloadFailed(event);
                                    }else if(info.getStatus() == -3){
                                        if(ToolUtils.isInstalledApp(context, helper.adModel.getPackageName())){
                                            listener.onInstalled(event);
                                        }else {
                                            if(helper.controller != null && helper.controller.isRecordEnabled()){
                                                InstallRecordManager.getInstance().record(info.getId(), helper.adModel.getId(), helper.adModel.getExtraValue(), helper.adModel.getPackageName(), helper.adModel.getName(), helper.adModel.getLogExtra(), info.getTargetFilePath());
                                            }
                                            listener.onDownloadFinished(event);
                                        }
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;


                }
            }

        }
    }


    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public long getLastStopTime() {
        // Stays 0 until unbind first removes the last listener.
        return lastStopTime;
    }

    @Override
    public void cancel() {
        Context context = getAppContext();
        if(context != null && downloadModel != null){
            DownloadCancelListener handler = AppDownloader.getInstance().cancelListener;
            if(handler != null){
                handler.onCancel(downloadModel);
            }

            DownloadNotificationManager.getInstance().cancelNotification(downloadModel.getId());
            Downloader.init(context);
            Downloader.cancel(downloadModel.getId());
        }
    }

    @Override
    public void handleDownload() {
        Context context = getAppContext();
        // Break-install mode tries tryOpenApp first; only if that fails does the second test run,
        // which needs auto-open enabled, mode 2, canOpenDirectly and a successful tryOpenDirectly.
        boolean opened = (DownloadUtils.isBreakInstallMode(downloadHelper.downloadMode) && downloadHelper.tryOpenApp(context, 2))
                || (!autoOpenDisabled && downloadHelper.downloadMode == 2 && DownloadHelper.canOpenDirectly() && downloadHelper.tryOpenDirectly(context));
        if(opened){
            return;
        }
        // Nothing could be opened, so permit checks and possibly a download start follow.
        handleOpenOnAd();
    }
}
