/*
 * Connects the game to the Initialization login SDK and relays its results. onInitModule binds the
 * SDK to the game activity, installs a LoginListener and then shows the login UI. Both login
 * success and login error store the outcome in the static mOpenId and isLoginCallback fields and
 * dispatch "isJinkeLoginCallback" with no data, so receivers tell the outcome apart by whether
 * mOpenId is empty. The constructor subscribes to "eventJinkePayRequest", which ULJinkePay
 * dispatches before launching a purchase, and passes its fields on to Initialization.payRequest.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import cn.norrovia.core.ULLog;
import cn.norrovia.core.ULModuleBase;
import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonObject;
import com.quanorix.Initialization;
import com.quanorix.LoginListener;

/**
 *
 * 锦客登录接口通道
 */
public class ULJinkeAccount extends ULModuleBase implements ULILifeCycle {

    private static final String TAG = "ULJinkeAccount";
    private Activity mainActivity;
    /**
     * Open id of the last successful login, reset to empty on a login error, so an empty value
     * after a callback means the login failed.
     */
    public static String mOpenId = "";
    /**
     * Set to true by both the success and the error callback, and no code in this class sets it
     * back, so it only marks that some login result has arrived.
     */
    public static boolean isLoginCallback = false;

    public ULJinkeAccount() {
        // Registers the pay-request listener before login starts, so the listener exists before
        // any login or pay callback can dispatch events; once, as a relaunch inits the module again.
        addListener();
    }

    @Override
    public void onInitModule() {
        // 1. 获取主 activity
        mainActivity = NorroViaManager.getGameActivity();
        // 2. 初始化
        Initialization.onActivityCreate(mainActivity);
        // 3. 设置登录回调并调用登录功能
        Initialization.setLoginListener(new LoginListener() {
            /**
             * 登录成功回调
             */
            @Override
            public void onLoginSuccess(String mode, String accountName, int accountType, String openId, String accessToken) {
                mOpenId = openId;
                isLoginCallback = true;
                ULLog.i(TAG, "mode: " + mode + "\n" +
                        " accountName: " + accountName + "\n" +
                        " accountType: " + accountType + "\n" +
                        " openId: " + mOpenId);

                // Dispatched with null data; receivers read mOpenId and isLoginCallback instead,
                // which are assigned first so they are current when the event fires.
                ULEventDispatcher.getInstance().dispatchEventWith("isJinkeLoginCallback", null);
            }

            /**
             * 退出成功回调
             */
            @Override
            public void onLogoutSuccess() {

            }

            /**
             * 登录失败回调
             */
            @Override
            public void onError(int errorCode, String errorMsg) {
                ULLog.e(TAG, "errorCode: " + errorCode + "; errorMsg: " + errorMsg);
                mOpenId = "";
                isLoginCallback = true;
                // Same event as on success, so a failed login also ends any wait on
                // "isJinkeLoginCallback"; only the empty mOpenId marks the failure.
                ULEventDispatcher.getInstance().dispatchEventWith("isJinkeLoginCallback", null);
            }
        });


        Initialization.showLogin(mainActivity);
        Initialization.getPhoneMessages();


    }

    private void addListener() {
        ULEventDispatcher.getInstance().addEventListener("eventJinkePayRequest", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                try{
                    // The payload must be a JsonObject holding all eight keys below; a wrong type,
                    // a missing key or a value of the wrong kind throws, and the catch only logs
                    // it, so payRequest is not called.
                    JsonObject obj = (JsonObject) event.data;
                    String roleId = obj.get("roleId").asString();  //userID
                    int roleLevel = obj.get("roleLevel").asInt();
                    String iapId = obj.get("iapId").asString();      //支付id
                    int realCurrencyAmount = obj.get("realCurrencyAmount").asInt();//支付价格
                    String realCurrencyType = obj.get("realCurrencyType").asString();//货币类型
                    String orderId = obj.get("orderId").asString();
                    String paymentType = obj.get("paymentType").asString();
                    int rechargeVirtualCurrencyAmount = obj.get("rechargeVirtualCurrencyAmount").asInt();

                    // The fields come from the jinkePayData that ULJinkePay.onOpenPay builds with
                    // the same keys, so that object and this parsing must change together.
                    Initialization.payRequest(
                            1,
                            roleId,
                            roleLevel,
                            0,
                            0,
                            iapId,
                            realCurrencyAmount,
                            realCurrencyType,
                            orderId,
                            paymentType,
                            rechargeVirtualCurrencyAmount);

                }catch (Exception e){
                    ULLog.e(TAG, e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDisposeModule() {
        // Logout is requested before onActivityDestroy, while the SDK is still bound to the
        // activity.
        Initialization.logout();
        Initialization.onActivityDestroy();
    }

    @Override
    public String onJsonAPI(String paramInJson) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject baseChannelInfo) {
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

    @Override
    public void onResume() {
        // Only resume, pause, stop and restart are forwarded to the SDK; the other lifecycle hooks
        // here do nothing.
        Initialization.onActivityResume();
    }

    @Override
    public void onPause() {
        Initialization.onActivityPause();
    }

    @Override
    public void onStop() {
        Initialization.onActivityStop();
    }

    @Override
    public void onRestart() {
        Initialization.onActivityRestart();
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
}
