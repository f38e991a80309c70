/*
 * Base for ad modules: it reads the configured ad-info table, answers the splash screen's ad
 * request, and reports each show, close or failure to the game through ULCallBackManager. When a
 * module cannot show an ad it calls showNextAdv, which dispatches that type's show event again so
 * another listening module can try; the failure is reported only when nobody listens. Subclasses
 * mark disabled types in onConstructorAdv, which runs before the splash listener is registered.
 * They do their setup in initModuleAdv, called after onInitModule.
 */
package cn.norrovia.core;

import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * 广告模块的基类：广告位信息表（配置s_sdk_common_base_adv_info：{advId:{type, groupId, gravity}}），
 * 闪屏广告请求的接收，结果回调和失败后交给下一个渠道（派发"eventShow<类型>Adv"，没有渠道接收时回调失败）
 */
public abstract class ULModuleBaseAdv extends ULModuleBase {

    private static final String TAG = "ULModuleBaseAdv";

    private static final String BASE_ADV_INFO = "s_sdk_common_base_adv_info";

    public enum advType {
        typeSplash("splash", "Splash"), typeInterstitial("interstitial", "Inter"), typeVideo("video", "Video"),
        typeBanner("banner", "Banner"), typeUrl("url", "Url"), typeIcon("icon", "Icon"), typeGift("gift", "Gift"),
        typeEmbedded("embedded", "Embedded");

        /**
         * typeName is the value matched against an ad-info entry's type and sent to the game as
         * advType; eventName builds the show event, so typeInterstitial gives eventShowInterAdv.
         */
        final String typeName;
        final String eventName;

        advType(String typeName, String eventName) {
            this.typeName = typeName;
            this.eventName = eventName;
        }
    }

    /**
     * In the shown code only typeSplash is looked up here, to decide whether this module registers
     * a splash listener.
     */
    private final Set<advType> disabledTypes = EnumSet.noneOf(advType.class);

    public ULModuleBaseAdv() {
        // Must run first, because a subclass that disables typeSplash in onConstructorAdv keeps
        // the next line from registering.
        onConstructorAdv();
        addSplashListener();
    }

    /**
     * 闪屏页用"eventShowSplashAdv"（不带数据）请求闪屏广告：配置了闪屏广告位时由本模块展示；
     * 带着请求回来的同名事件是某个渠道失败后的下一个渠道请求，没有别的渠道时结束闪屏
     */
    private void addSplashListener() {
        // Takes the first entry of the table, in its order, whose type is splash; with none, no
        // listener is registered.
        final String splashAdvId = getBaseAdvInfoIdByType(advType.typeSplash.typeName);
        if (disabledTypes.contains(advType.typeSplash) || splashAdvId == null) {
            return;
        }
        // At priority -1 it runs after listeners of priority 0 or more and after earlier -1
        // listeners, and stopping propagation means only the first splash listener handles each
        // dispatch.
        ULEventDispatcher.getInstance().addEventListener("eventShow" + advType.typeSplash.eventName + "Adv", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();
                if (event.data == null) {
                    JsonObject request = new JsonObject();
                    request.add("advId", splashAdvId);
                    showSplashAdv(request);
                } else {
                    ULSplashActivity.removeULSplash();
                }
            }
        });
    }

    // ULJiumengAdv的onInitModule是空的，广告模块的初始化从框架的入口调用
    @Override
    public void initModule() {
        super.initModule();
        initModuleAdv();
    }

    public abstract void initModuleAdv();

    public abstract void onConstructorAdv();

    public abstract void showSplashAdv(JsonValue paramJson);

    public abstract void showVideoAdv(JsonValue paramJson);

    public abstract void showBannerAdv(JsonValue paramJson);

    public abstract void showInterstitialAdv(JsonValue paramJson);

    public abstract void showGiftAdv(JsonValue paramJson);

    public abstract void showIconAdv(JsonValue paramJson);

    public abstract void showUrlAdv(JsonValue paramJson);

    public abstract void showEmbeddedAdv(JsonValue paramJson);

    public abstract void closeAdv(JsonValue paramJson);

    public abstract void onShowSuccess(advType advType);

    public abstract void onShowFailed(advType advType);

    public abstract void onShowCancel(advType advType);

    // 本渠道不展示的广告类型
    protected void setDisableAdvPriority(advType... types) {
        disabledTypes.addAll(Arrays.asList(types));
    }

    // 失败后交给下一个渠道，没有渠道接收时回调失败
    protected void showNextAdv(advType type, JsonObject advData, boolean isStopDispatch) {
        if (!isStopDispatch) {
            // The dispatch returns true as soon as any listener is registered, even one that also
            // fails, and then no failure callback is sent from here.
            if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShow" + type.eventName + "Adv", advData)) {
                onShowFailed(type);
                // The module's simple class name is sent as the channel.
                ULCallBackManager.getInstance().callBackEntry(getClass().getSimpleName(), type.typeName, ULCallBackManager.CallBackType.failed, advData);
            }
        }
    }

    protected void showAdv(advType type, JsonObject advData) {
        onShowSuccess(type);
        ULCallBackManager.getInstance().callBackEntry(getClass().getSimpleName(), type.typeName, ULCallBackManager.CallBackType.show, advData);
    }

    protected void showClose(advType type, JsonObject advData) {
        onShowCancel(type);
        ULCallBackManager.getInstance().callBackEntry(getClass().getSimpleName(), type.typeName, ULCallBackManager.CallBackType.close, advData);
    }

    private static JsonObject getBaseAdvInfo() {
        return ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), BASE_ADV_INFO, new JsonObject());
    }

    private static String getBaseAdvInfoIdByType(String type) {
        for (JsonObject.Member member : getBaseAdvInfo()) {
            // Entries whose value is not an object are passed over.
            if (member.getValue().isObject() && type.equals(ULTool.GetJsonVal(member.getValue().asObject(), "type", ""))) {
                return member.getName();
            }
        }
        return null;
    }

    public static JsonObject getBaseAdvInfoObjById(String advId) {
        // Null when the id is not in the table.
        return ULTool.GetJsonValObject(getBaseAdvInfo(), advId, null);
    }

    public static String getBaseAdvInfoTypeById(String advId) {
        return ULTool.GetJsonVal(getBaseAdvInfoObjById(advId), "type", null);
    }

    public static String getBaseAdvInfoGroupIdById(String advId) {
        return ULTool.GetJsonVal(getBaseAdvInfoObjById(advId), "groupId", "");
    }
}
