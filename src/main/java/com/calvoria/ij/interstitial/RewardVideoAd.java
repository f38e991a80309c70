/*
 * Wraps one rewarded-video SDK object for a single placement. The constructor builds it once, and
 * `loadAd`/`showAd` reuse it afterwards. The position id is looked up lazily and cached in
 * `posId`. The inner `VideoAdListener` receives the SDK callbacks, sets `loaded` and `cached`, and
 * shows the ad at once when `autoShow` is set. It also forwards success, reward, close and error
 * to the `ADRewardListener`. Requests, successes, exposures, clicks and errors are reported only
 * while `isReport` is true. When called on a loaded ad, `loadAd` reloads it once it has been shown
 * or once it is within one second of expiry; otherwise it reuses it.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AReward;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.Date;

public final class RewardVideoAd extends AReward {
    /**
     * Starts empty so the first `fetchPosId` asks `ADShow`. While the lookup keeps returning
     * empty, every call asks again.
     */
    private String posId = "";
    private RewardVideoAD videoAd;
    /**
     * Set true only by `onADLoad`. It gates `getExpireTimestamp`, `showAd` and the reuse branches
     * of `loadAd`.
     */
    private boolean loaded;
    private boolean cached;

    private RewardVideoAd() {
    }

    /**
     * Caches the first non-empty id. An empty result is logged and retried on the next call, so
     * each report may repeat the lookup until one succeeds.
     */
    private String fetchPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 8, target, 1);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "激励视频广告ID空", new Exception("1->8-> null"));
            }
        }
        return posId;
    }

    private void reportRequest() {
        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 8, fetchPosId(activity));
        }
    }

    private void reportError(String error) {
        if (isReport) {
            ReportUtil.reportRequestError(activity, 1, 8, fetchPosId(activity), error);
        }
    }

    private void reportExposure() {
        if (isReport) {
            if (isReport) {
                ReportUtil.reportExposured(activity, 1, 8, fetchPosId(activity));
            }
        }
    }

    /**
     * On an invalid activity it notifies the listener and then throws the exception unchecked, so
     * no instance is returned. An empty position id only triggers `onError`, and construction
     * continues with that id.
     */
    public RewardVideoAd(Activity activity, boolean autoShow, String type, ADRewardListener l) {
        this.activity = activity;
        listener = l;
        this.autoShow = autoShow;
        target = type;
        if (!TsUtil.isValidActivity(this.activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            NSLog.e("ad", "adreward.precondition", e);
            throw sneakyThrow(e);
        }
        String posId = fetchPosId(activity);
        if (posId == null || posId.length() == 0) {
            NSLog.i("ad", "激励广告ID空");
            if (listener != null) {
                listener.onError(new ADError(-1, "激励广告ID空"));
            }
        }
        // Must run before the `reportRequest` below, because `isReport` defaults to false and the
        // first request would go unreported.
        isReport = ADShow.isRt(activity);
        String sId = fetchPosId(activity);
        videoAd = new RewardVideoAD(activity, ADShow.getInstance().getAppId(activity, 8, type, 1),
                sId, new VideoAdListener());
        loaded = false;
        cached = false;
        // With `autoShow`, loading starts here and `onADLoad` shows the ad on arrival; otherwise
        // nothing loads until `loadAd` is called.
        if (this.autoShow) {
            reportRequest();
            videoAd.loadAD();
        }
    }

    /**
     * Repeats the constructor's checks, with the same throw-after-notify behaviour for a dead
     * activity.
     */
    private void checkPrecondition() {
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            NSLog.e("ad", "adreward.precondition", e);
            throw sneakyThrow(e);
        }
        String posId = fetchPosId(activity);
        if (posId == null || posId.length() == 0) {
            NSLog.i("ad", "激励广告ID空");
            if (listener != null) {
                listener.onError(new ADError(-1, "激励广告ID空"));
            }
        }
    }

    @Override
    public final Date getExpireTimestamp() {
        // Converts the SDK expiry, which is on the `elapsedRealtime` clock, to wall-clock time.
        // Example: elapsed 100000, expiry 160000 and wall time W give W+60000.
        return videoAd != null && loaded ? new Date(System.currentTimeMillis() + videoAd.getExpireTimestamp() - SystemClock.elapsedRealtime()) : null;
    }

    @Override
    public final void loadAd() {
        // A missing SDK object or dead activity only reports an error. An unloaded or already
        // shown ad is reloaded, and a still-fresh one is reused.
        if (videoAd == null || !TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            reportError("Activity is not running");
        } else if (!loaded) {
            reportRequest();
            videoAd.loadAD();
        } else if (videoAd.hasShown()) {
            reportRequest();
            videoAd.loadAD();
        } else if (SystemClock.elapsedRealtime() < videoAd.getExpireTimestamp() - 1000) {
            if (autoShow) {
                videoAd.showAD();
                reportExposure();
            }
        } else {
            reportRequest();
            videoAd.loadAD();
        }
    }

    @Override
    public final void loadAd(boolean autoShow) {
        // Stores the flag first, so `onADLoad` for the load started below also honours it.
        this.autoShow = autoShow;
        if (videoAd == null || !TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            reportError("Activity is not running");
        } else if (!loaded) {
            reportRequest();
            videoAd.loadAD();
        } else if (videoAd.hasShown()) {
            reportRequest();
            videoAd.loadAD();
        } else if (SystemClock.elapsedRealtime() < videoAd.getExpireTimestamp() - 1000) {
            if (autoShow) {
                videoAd.showAD();
                reportExposure();
            }
        } else {
            reportRequest();
            videoAd.loadAD();
        }
    }

    @Override
    public final boolean showAd() {
        boolean ret = false;
        if (!TsUtil.isValidActivity(activity)) {
            NSLog.e("ad", "adreward.show", new Exception("Activity is not running"));
            reportError("show -> Activity is not running");
        } else if (videoAd == null) {
        } else {
            if (!loaded) {
            } else if (!videoAd.hasShown()) {
                if (SystemClock.elapsedRealtime() < videoAd.getExpireTimestamp() - 1000) {
                    videoAd.showAD();
                    reportExposure();
                    ret = true;
                }
            }
        }
        return ret;

    }

    // 不声明受检异常，直接原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to `T` is erased, so the original checked exception propagates unchanged.
        // Callers write `throw sneakyThrow(e)` only to satisfy the compiler.
        throw (T) thrown;
    }

    final class VideoAdListener implements RewardVideoADListener {
        @Override
        public final void onADLoad() {
            // Set before the optional auto-show, so later `loadAd` and `showAd` calls treat the ad
            // as ready. `onSuccess` follows any immediate show.
            loaded = true;
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 8, fetchPosId(activity));
            }
            if (autoShow && videoAd != null && activity != null) {
                videoAd.showAD();
                reportExposure();
            }
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public final void onVideoCached() {
            cached = true;
        }

        @Override
        public final void onADShow() {
            NSLog.d("ad", "激励广告显示");
        }

        @Override
        public final void onADExpose() {
            NSLog.d("ad", "激励广告曝光");
        }

        @Override
        public final void onReward() {
            NSLog.i("ad", "激励广告激励发放");
            if (videoAd != null && activity != null && listener != null) {
                listener.onReward();
            }
        }

        @Override
        public final void onADClick() {
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 8, fetchPosId(activity));
            }
        }

        @Override
        public final void onVideoComplete() {
            NSLog.d("ad", "激励广告播放完成");
        }

        @Override
        public final void onADClose() {
            if (videoAd != null && activity != null && listener != null) {
                listener.onClose();
            }
        }

        @Override
        public final void onError(AdError error) {
            NSLog.e("ad", "adreward.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            // Forwards the error only while the SDK object, activity and listener all exist.
            if (videoAd != null && activity != null && listener != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            reportError(error.getErrorMsg());
        }
    }
}
