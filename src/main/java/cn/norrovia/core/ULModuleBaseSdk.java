/*
 * Base for a payment-channel module: it reads the configured pay-point table and turns a payment
 * outcome into the game's pay-result message before passing the state to the module's own
 * onPayResult.
 */
package cn.norrovia.core;

import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * 支付渠道模块的基类：支付信息、支付结果交回游戏
 */
public abstract class ULModuleBaseSdk extends ULModuleBase {

    public enum payState {
        paySuccess, payFailed, payCancel
    }

    public enum exitState {
    }

    public enum sortLoopLevel {
    }

    // 通过渠道自己的SDK支付
    public static final int PAY_PRIORITY_CHANNEL = 1;

    protected ULPriority ulPriority = new ULPriority();

    public static class ULPriority {
        private int payPriority;
        private int exitPriority;

        public void setPayPriority(int payPriority) {
            this.payPriority = payPriority;
        }

        public void setExitPriority(int exitPriority) {
            this.exitPriority = exitPriority;
        }
    }

    public abstract void onPayResult(payState payState);

    public abstract void onExitGameResult(exitState exitState);

    public abstract sortLoopLevel getSortLevel();

    public abstract JsonObject getPayInfoObj();

    public abstract void onOpenPay(JsonValue parms);

    public abstract void onExitGame(JsonValue parms);

    public abstract void onOpenMoreGame(JsonValue parms);

    // 配置中的基础支付信息 {payId:{price(分), proName, payPolicy}}
    protected JsonObject getBasePayInfo() {
        // Null when the configuration has no pay-point table, so callers check before looking up a
        // payId.
        return ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), "s_sdk_common_base_pay_info", null);
    }

    /**
     * 把支付结果交给游戏（"/c/payResult"：code 1成功、0失败、2取消，payId和userData取自请求），再交给模块的onPayResult。
     * 只有一个支付渠道，失败时没有下一个渠道可派发，isStopDispatch不起作用
     */
    protected void payResult(payState state, JsonObject request, boolean isStopDispatch) {
        JsonObject result = new JsonObject();
        // Any state other than success or failure, which here is only payCancel, maps to 2.
        result.add("code", state == payState.paySuccess ? 1 : state == payState.payFailed ? 0 : 2);
        result.add("msg", state.name());
        // A request without payId gives an empty string. userData is added only when the request
        // carries it, and it keeps whatever JSON type it has.
        result.add("payId", ULTool.GetJsonVal(request, "payId", ""));
        JsonValue userData = request == null ? null : request.get("userData");
        if (userData != null) {
            result.add("userData", userData);
        }
        // The game hears the result before the module's own onPayResult runs.
        NorroViaManager.JsonRpcCall("/c/payResult", result);
        onPayResult(state);
    }
}
