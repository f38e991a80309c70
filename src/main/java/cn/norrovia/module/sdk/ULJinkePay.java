/*
 * Serves as the channel payment module: it answers pay requests from the game by launching a
 * purchase through the Initialization SDK and turns the SDK's results into account-task events.
 * The constructor subscribes to "eventShowChannelPay" and "eventOpenJinkePay", and both route to
 * onOpenPay. On the main thread, onOpenPay looks up the product's price and name in getPayInfoObj,
 * stores the request in mParms, mPrice and isStopDispatch, dispatches "eventJinkePayRequest" for
 * ULJinkeAccount and starts the purchase. The PayListener from onInitModule later hands those
 * stored fields to payResult, while onPayResult reports the price held in mPrice.
 */
package cn.norrovia.module.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import cn.norrovia.core.ULConfig;
import cn.norrovia.core.ULLog;
import cn.norrovia.core.ULModuleBaseSdk;
import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULGetDeviceId;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.quanorix.Initialization;
import com.quanorix.PayListener;

import java.util.ArrayList;
import java.util.List;

public class ULJinkePay extends ULModuleBaseSdk implements ULILifeCycle {

    private static final String TAG = "ULJinkePay";

    /**
     * Product table built lazily by getPayInfoObj and cached; onDisposeModule clears it so the
     * next call rebuilds it from config.
     */
    private JsonObject jinkePayInfoObj = null;
    /**
     * Request state of the most recent onOpenPay, read by the PayListener callbacks and by
     * onPayResult, so each new request replaces what they report.
     */
    private JsonObject mParms;
    private String mPrice = "";
    private boolean isStopDispatch = false;

    public ULJinkePay() {
        // once: a relaunch of the game inits the module again
        addListener();
    }

    /**
     * 支付结果监听
     *
     * @param payState 支付状态 {@code paySuccess}、{@code payFailed}、{@code payCancel}
     */
    @Override
    public void onPayResult(payState payState) {
        switch (payState) {
            case paySuccess:
                // The reported price is mPrice divided by 100 as a float string, e.g. "600" gives
                // "6.0"; mPrice is only set by onOpenPay, so a request must have been opened
                // first.
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2), "ULJinkePay", "", String.valueOf(Float.parseFloat(mPrice) / 100), "success"));
                break;
            case payFailed:
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2), "ULJinkePay", "", String.valueOf(Float.parseFloat(mPrice) / 100), "failed"));
                break;
            case payCancel:
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2), "ULJinkePay", "", String.valueOf(Float.parseFloat(mPrice) / 100), "cancel"));
                break;
        }
    }

    @Override
    public void onExitGameResult(exitState exitState) {

    }

    /**
     * 获取当前自己定义的SDK循环级别.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public sortLoopLevel getSortLevel() {
        return null;
    }

    /**
     * 支付信息子项配置
     */
    @Override
    public JsonObject getPayInfoObj() {
        // Built once and cached; when the channel config and the base pay info are both missing,
        // the field stays null and the next call tries again.
        if (jinkePayInfoObj == null) {
            jinkePayInfoObj = ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), "s_sdk_pay_jinke_pay_info", null);
            JsonObject baseObj = getBasePayInfo();
            if (null == baseObj) {
                return jinkePayInfoObj;
            }
            //深拷贝一份
            JsonObject baseObjTmp = JsonObject.readFrom(baseObj.toString());
            //移除 payPolicy 为 2 的子项
            List<String> removeKeyList = new ArrayList<>();
            // Keys are collected first and removed after the loop, so the object is not changed
            // while it is iterated; e.g. base {"a":{"payPolicy":"2"},"b":{"payPolicy":"1"}} keeps
            // only "b".
            for (JsonObject.Member member : baseObjTmp) {
                JsonValue item = member.getValue();
                String payPoy = ULTool.GetJsonVal(item.asObject(), "payPolicy", "");
                if ("2".equals(payPoy)) {
                    removeKeyList.add(member.getName());
                }
            }

            for (String key : removeKeyList) {
                baseObjTmp.remove(key);
            }

            // The filtered base config is used only when the channel config is missing, empty, or
            // its first key is "0". It is cached in place of the channel config.
            if (jinkePayInfoObj == null || jinkePayInfoObj.names().size() < 1 || "0".equals(jinkePayInfoObj.names().get(0))) {
                jinkePayInfoObj = baseObjTmp;
                return baseObjTmp;
            }
        }
        // Reached on later calls with the cached table, or when the channel config has its own
        // entries, in which case the filtered copy is dropped.
        return jinkePayInfoObj;
    }

    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule");
        // The PayListener is installed here, so purchase results can only be delivered after
        // module initialization.
        ulPriority.setPayPriority(PAY_PRIORITY_CHANNEL);
        ulPriority.setExitPriority(-2);
        Initialization.setPayListener(new PayListener() {

            /**
             * 支付成功回调
             */
            @Override
            public void onSuccess(int code, String message) {
                ULLog.i(TAG, "onSuccess" + "----" + "code:" + code + ";message:" + message);
                // Each outcome passes the mParms and isStopDispatch of the latest request to
                // payResult.
                payResult(payState.paySuccess, mParms, isStopDispatch);
            }

            /**
             * 支付失败回调
             */
            @Override
            public void onFail(int code, String message) {
                ULLog.i(TAG, "onFail" + "----" + "code:" + code + ";message:" + message);
                payResult(payState.payFailed, mParms, isStopDispatch);
                // A failure additionally dispatches "eventOpenJinkePayCallBack" with the SDK's
                // message, beyond what payResult reports.
                ULEventDispatcher.getInstance().dispatchEventWith("eventOpenJinkePayCallBack", message);
            }

            /**
             * 取消支付回调
             */
            @Override
            public void onCancel(int code, String message) {
                ULLog.i(TAG, "onCancel" + "----" + "code:" + code + ";message:" + message);
                payResult(payState.payCancel, mParms, isStopDispatch);
            }

            /**
             * 支付处理中回调，仅记录日志
             */
            @Override
            public void onProcessing(int code, String message) {
                ULLog.i(TAG, "onProcessing" + "----" + "code:" + code + ";message:" + message);
            }
        });
    }

    private void addListener() {
        ULEventDispatcher.getInstance().addEventListener("eventShowChannelPay", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent e) {
                // Both pay events lead to onOpenPay with the event data, which must be a JsonValue
                // holding a JSON object with a "payId" string.
                e.stopImmediatePropagation();
                onOpenPay((JsonValue) e.data);
            }
        });

        ULEventDispatcher.getInstance().addEventListener("eventOpenJinkePay", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent e) {
                e.stopImmediatePropagation();
                onOpenPay((JsonValue) e.data);
            }
        });

        ULEventDispatcher.getInstance().addEventListener("eventHasThirdExit", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent e) {
            }
        });
    }

    @Override
    public void onDisposeModule() {
        jinkePayInfoObj = null;
    }

    @Override
    public String onJsonAPI(String paramInJson) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject baseChannelInfo) {
        // Changes baseChannelInfo in place and returns null: an existing payInfo is merged with
        // the product table, and without one the table itself is set when it is available.
        JsonObject jsonPayInfo = ULTool.GetJsonValObject(baseChannelInfo, "payInfo", null);

        if (jsonPayInfo != null) {
            JsonObject payInfoRe = ULTool.mergeJson(jsonPayInfo, getPayInfoObj(), false);
            baseChannelInfo.set("payInfo", payInfoRe);
        } else if (getPayInfoObj() != null) {
            baseChannelInfo.set("payInfo", getPayInfoObj());
        }

        return null;
    }

    @Override
    public String onJsonRpcCall(String jsonRpcCallStr) {
        return null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    /**
     * Unlike ULJinkeAccount, none of the lifecycle hooks here forward anything to the SDK.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onAttachedToWindow() {

    }


    /*
     * 在主线程发起渠道支付
     */
    @Override
    public void onOpenPay(final JsonValue parms) {
        // Posting to the main looper runs the body on the main thread whatever thread dispatched
        // the pay event, and this method returns before the purchase starts.
        Handler mainHandle = new Handler(Looper.getMainLooper());
        mainHandle.post(new Runnable() {
            @Override
            public void run() {
                // The requestPay task is dispatched before the request is parsed, so it is sent
                // even if the lookups below throw.
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2), "", "", "", "requestPay"));
                mParms = parms.asObject();
                String payId = mParms.get("payId").asString();
                JsonObject payInfoData = ULTool.GetJsonValObject(getPayInfoObj(), payId, null);
                // The product's price string, default "0", is parsed as an integer for the SDK and
                // also kept in mPrice for onPayResult.
                String price = ULTool.GetJsonVal(payInfoData, "price", "0");
                mPrice = ULTool.GetJsonVal(payInfoData, "price", "0");
                String budyName = ULTool.GetJsonVal(payInfoData, "proName", "");
                isStopDispatch = ULTool.GetJsonValBoolean(mParms, "isStopDispatch", false);
                // The order id is the current time in milliseconds followed by payId, e.g. 123 and
                // "p1" give "123p1"; the same token goes to both eventJinkePayRequest and
                // launchPurchase.
                String token = System.currentTimeMillis() + payId;
                String userId = ULGetDeviceId.getUserId(NorroViaManager.getGameActivity());
                int payPrice = Integer.valueOf(price);
                String currencyType = "CNY";

                // Built with exactly the keys the "eventJinkePayRequest" listener in
                // ULJinkeAccount reads, with the device user id sent as roleId.
                JsonObject jinkePayData = new JsonObject();
                jinkePayData.add("roleId", userId);
                jinkePayData.add("roleLevel", 99);
                jinkePayData.add("iapId", payId);      //支付ID
                jinkePayData.add("realCurrencyAmount", payPrice);//支付价格
                jinkePayData.add("realCurrencyType", currencyType);
                jinkePayData.add("orderId", token);
                jinkePayData.add("paymentType", "");
                jinkePayData.add("rechargeVirtualCurrencyAmount", 1); //虚拟币数量

                // Dispatched before launchPurchase and carrying the same payId, token, price and
                // user id as the launch below.
                ULEventDispatcher.getInstance().dispatchEventWith("eventJinkePayRequest", jinkePayData);

                Initialization.launchPurchase(
                        payId,//产品ID
                        token, //订单号
                        "",
                        payPrice,//支付的价格
                        currencyType,//货币类型
                        1,//虚拟币数量
                        userId,//用户ID
                        "jk",
                        0,
                        99,//角色等级
                        0,
                        budyName//商品名称
                );
            }
        });
    }

    /**
     * Exit and more-games requests do nothing in this module.
     */
    @Override
    public void onExitGame(JsonValue parms) {

    }

    @Override
    public void onOpenMoreGame(JsonValue parms) {

    }
}
