/*
 * Shows a banner ad in its own FrameLayout laid over the activity, and reports each outcome to the
 * game's callback manager and event dispatcher. The first show builds the container, using the
 * ad's configured gravity and notch margins, and creates the SDK banner with this object as
 * listener. Later shows either reveal an already loaded banner or start a new load. The SDK
 * callbacks onSuccess, onError and onClose share the load flags with show, hide and destroy. An
 * error hands the request to the next banner provider through "eventShowBannerAdv" unless the
 * request sets isStopDispatch.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.norrovia.core.ULCallBackManager;
import cn.norrovia.core.ULLog;
import cn.norrovia.core.ULModuleBaseAdv;
import cn.norrovia.core.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULNotchPhone;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;

/**
 * The only listener the created banner gets, so all fields below are read and written both by the
 * game's calls and by the SDK callbacks.
 */
public class ULJiumengBannerItem implements ADListener {

    private static final String TAG = "ULJiumengBannerItem";


    /**
     * Created on the first show and cleared by destroy's UI task; onError, onSuccess and onClose
     * use it without a null check.
     */
    private FrameLayout mBannerContainer;

    /**
     * Null until the first show and again after destroy, which is how show decides to build a
     * fresh container and banner.
     */
    private ADShow.ADBanner adBanner;

    /**
     * The request from the latest show; every callback reports against it, so callbacks read
     * advId, tag and isStopDispatch from whichever request came last.
     */
    private JsonObject mBannerJson;

    /**
     * True from an accepted onSuccess until onError or onClose; show uses it to choose between
     * revealing the banner and calling loadAd.
     */
    private boolean isBannerAdLoadSuccess = false;

    /**
     * Read from config with "30" as default; show reapplies it on each later call because hide
     * replaces it with bannerRefreshTimeDefault.
     */
    private int bannerRefreshTime = 0;

    private int bannerRefreshTimeDefault = 0;

    /**
     * Lets only the first onSuccess after a load through; init, a reload in show and onClose set
     * it back to true.
     */
    private boolean isOnAdShowFirst = true;

    /**
     * Set while the game has hidden the banner, so a load finishing in that time stays hidden.
     */
    private boolean isHidden = false;


    private void init(Activity activity, ViewGroup container) {

        ULLog.i(TAG, "init and load");

        // Integer.valueOf throws NumberFormatException if the configured value is not a whole
        // number.
        bannerRefreshTime = Integer.valueOf(ULTool.getCopOrConfigString("i_sdk_adb_jiumeng_banner_refresh_time", "30"));
        isOnAdShowFirst = true;
        adBanner = ADShow.getInstance().addBanner(activity, container, true, this);
        adBanner.setRefresh(bannerRefreshTime);

    }

    public void show(final Activity activity, JsonObject bannerJson) {
        mBannerJson = bannerJson;
        isHidden = false;
        String advId = bannerJson.get("advId").asString();
        String advGroupId = ULModuleBaseAdv.getBaseAdvInfoGroupIdById(advId);
        final String advEventDesc = ULTool.GetJsonVal(bannerJson, "tag", "");
        // First call: the outcome of this load arrives later through onSuccess or onError, not
        // here.
        if (adBanner == null) {

            // Any gravity other than "bottom", for example "center", places the banner at the top.
            final String gravity = ULTool.GetJsonVal(ULModuleBaseAdv.getBaseAdvInfoObjById(advId), "gravity", "bottom");
            mBannerContainer = new FrameLayout(NorroViaManager.getGameActivity());
            // 设置Banner广告的容器FrameLayout
            FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            if ("bottom".equals(gravity)) {
                bannerParams.gravity = Gravity.BOTTOM;
            } else {
                bannerParams.gravity = Gravity.TOP;
            }
            // The four notch values map in order to top, left, bottom and right margins, keeping
            // the banner clear of the cutout.
            int[] notchSize = ULNotchPhone.getNotchSize(activity);
            bannerParams.topMargin = notchSize[0];
            bannerParams.leftMargin = notchSize[1];
            bannerParams.bottomMargin = notchSize[2];
            bannerParams.rightMargin = notchSize[3];
            activity.addContentView(mBannerContainer, bannerParams);
            init(activity, mBannerContainer);
        } else {
            // Restores the configured interval that a prior hide swapped for
            // bannerRefreshTimeDefault.
            adBanner.setRefresh(bannerRefreshTime);
            if (isBannerAdLoadSuccess) {
                ULLog.i(TAG, "show");
                mBannerContainer.setVisibility(View.VISIBLE);
                showAdv("banner", bannerJson);
                // Same success report as in onSuccess: "3", module name, ad type, result, empty
                // message, group id, ad id, tag and an empty last field.
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3), "ULJiumengAdv", "banner", "success", "", advGroupId, advId, advEventDesc, ""));
            } else {
                ULLog.i(TAG, "load");
                // Reset so the onSuccess of this new load is accepted rather than dropped.
                isOnAdShowFirst = true;
                adBanner.loadAd();
            }
        }
    }

    public void onResume() {
        if (adBanner != null) {
        }
    }

    public void onPause() {
        if (adBanner != null) {
        }
    }

    public void hide(final Activity activity, final JsonObject data) {
        ULLog.i(TAG, "hide:" + data);
        // View changes must run on the UI thread; isHidden is set there as well, so it changes in
        // the same order as visibility.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                isHidden = true;
                if (adBanner != null) {
                    adBanner.setRefresh(bannerRefreshTimeDefault);
                }
                if (mBannerContainer != null) {
                    mBannerContainer.setVisibility(View.INVISIBLE);
                }
                // The close result is reported as success whether or not a banner or container
                // exists yet.
                showCloseResultSuccess(data);
            }
        });
    }

    public void destroy(Activity activity) {
        ULLog.i(TAG, "destroy:");
        if (adBanner != null) {
            // The banner is removed at once on the calling thread, while the container is removed
            // later on the UI thread.
            adBanner.removeBanner();
            adBanner = null;
        }
        // Captured so the UI task removes this container; the check before clearing the field
        // keeps a container that a later show built before the task ran.
        final FrameLayout container = mBannerContainer;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (container != null) {
                    container.removeAllViews();
                    container.removeAllViewsInLayout();
                    ViewGroup parent = (ViewGroup) container.getParent();
                    if (parent != null) {
                        parent.removeView(container);
                    }
                    if (mBannerContainer == container) {
                        mBannerContainer = null;
                    }
                }
            }
        });
    }

    @Override
    public void onError(ADError adError) {
        // Defaults used when the SDK passes a null error.
        String errorMsg = "";
        int errorCode = 0;
        if (adError != null) {
            errorMsg = adError.getErrorMsg();
            errorCode = adError.getErrorCode();
        }
        ULLog.e(TAG, "onError:errorCode = " + errorCode + "; errorMsg = " + errorMsg);

        isBannerAdLoadSuccess = false;
        mBannerContainer.setVisibility(View.INVISIBLE);

        // With isStopDispatch absent or false, the request is offered to the next banner provider.
        boolean isStopDispatch = ULTool.GetJsonValBoolean(mBannerJson, "isStopDispatch", false);
        showNextAdv("banner", mBannerJson, isStopDispatch);
        String advId = mBannerJson.get("advId").asString();
        String advGroupId = ULModuleBaseAdv.getBaseAdvInfoGroupIdById(advId);
        String advEventDesc = ULTool.GetJsonVal(mBannerJson, "tag", "");
        ULEventDispatcher.getInstance().dispatchEventWith(
                "eventULAccountTask",ULTool.getStrArray(String.valueOf(3), "ULJiumengAdv", "banner", "failed", "errorCode = " + errorCode + "; errorMsg = " + errorMsg, advGroupId, advId, advEventDesc, ""));
        ULEventDispatcher.getInstance().dispatchEventWith("eventShowJiumengAdvCallBack", "errorCode = " + errorCode + "; errorMsg = " + errorMsg);

    }

    @Override
    public void onSuccess() {
        if (!isOnAdShowFirst) {
            ULLog.i(TAG, "onSuccess:刷新过程中的无效回调");
            return;
        }

        ULLog.i(TAG, "onSuccess");
        isOnAdShowFirst = false;

        isBannerAdLoadSuccess = true;
        if (isHidden) {
            // The ad SDK makes the container visible itself after this callback, so it is hidden
            // again once that has run.
            mBannerContainer.post(new Runnable() {
                public void run() {
                    if (isHidden && mBannerContainer != null) {
                        mBannerContainer.setVisibility(View.INVISIBLE);
                    }
                }
            });
            return;
        }
        mBannerContainer.setVisibility(View.VISIBLE);
        showAdv("banner", mBannerJson);
        String advId = mBannerJson.get("advId").asString();
        String advGroupId = ULModuleBaseAdv.getBaseAdvInfoGroupIdById(advId);
        String advEventDesc = ULTool.GetJsonVal(mBannerJson, "tag", "");
        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3), "ULJiumengAdv", "banner", "success", "", advGroupId, advId, advEventDesc, ""));
    }

    @Override
    public void onClose() {

        ULLog.i(TAG, "onClose");
        isBannerAdLoadSuccess = false;
        isOnAdShowFirst = true;
        showClose("banner", mBannerJson);
        mBannerContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * When dispatching "eventShowBannerAdv" returns false, the game gets a failed callback
     * instead.
     */
    private void showNextAdv(String type, JsonObject advData, boolean isStopDispatch) {
        if (!isStopDispatch) {
            if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowBannerAdv", advData)) {
                showFailed(type, advData);
            }
        }
    }

    private void showFailed(String type, JsonObject advData) {
        ULCallBackManager.getInstance().callBackEntry(TAG, type, ULCallBackManager.CallBackType.failed, advData);
    }

    private void showAdv(String type, JsonObject advData) {
        ULCallBackManager.getInstance().callBackEntry(TAG, type, ULCallBackManager.CallBackType.show, advData);
    }

    private void showClose(String type, JsonObject advData) {
        ULCallBackManager.getInstance().callBackEntry(TAG, type, ULCallBackManager.CallBackType.close, advData);
    }

    private void showClicked(String type, JsonObject advData) {
        ULCallBackManager.getInstance().callBackEntry(TAG, type, ULCallBackManager.CallBackType.clicked, advData);
    }

    /**
     * 通知关闭广告成功的结果
     */
    private void showCloseResultSuccess(JsonValue data) {
        // hide passes a JsonObject, so asObject succeeds; missing advId or userData become empty
        // strings.
        String advId = ULTool.GetJsonVal(data.asObject(), "advId", "");
        String userData = ULTool.GetJsonVal(data.asObject(), "userData", "");
        JsonObject jsonParms = new JsonObject();
        jsonParms.add("code", 1);
        jsonParms.add("msg", "close adv success");
        jsonParms.add("advId", advId);
        jsonParms.add("userData", userData);
        NorroViaManager.JsonRpcCall("/c/closeAdvResult", jsonParms);
    }


}
