/*
 * Acts as a static entry point for a host app. init starts plugin loading and records the outcome,
 * and most other methods pass their arguments straight to LoadClass. Results come back on
 * mainHandler, a main-thread Handler that uses each message's what code to pick the registered
 * listener that gets the Bundle payload. All state lives in static fields shared by every caller:
 * the current Activity, the deferred-request flags and the listener references. Requests made
 * before loading finishes can be queued through the public flags and are replayed on load success,
 * provided mActivity is non-null at that moment.
 */
package com.quanorix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.quanorix.support.EnvironmentCheck;

/**
 * Has no instance state: every member is static, so listener and Activity references last for the
 * whole process until a setter replaces them or, for mActivity, until onActivityDestroy clears it.
 */
public class Initialization {
    /**
     * The third-party login, pay, sign and photo album handlers compare their result code against
     * this value; any other code, including an unknown one, goes to onFail.
     */
    public static final int SUCCESS = 0;

    // Activity
    private static Activity mActivity;
    /**
     * Callers set these flags when lifecycle steps arrive before loading finishes. onLoadSuccess
     * clears each set flag before running the matching call, so each request replays at most once
     * per success.
     */
    public static boolean isRunOnCreate = false;
    public static boolean isRunOnResume = false;
    // Login
    public static boolean isShowLogin = false;
    // Permissions
    public static boolean isShowPermissions = false;
    // Environment
    private static boolean mIsDebug = false;
    /**
     * Holds the application context rather than the one passed in, so keeping it in a static field
     * does not keep an Activity alive.
     */
    private static Context sContext;
    /**
     * Together with mLoadedResult, this records that loading finished and which way it went, so
     * handleLoadListener can notify a listener registered after the fact.
     */
    private static boolean mIsLoaded = false;
    private static boolean mLoadedResult = false;
    // Listener
    private static LoginListener mListener;
    /**
     * Each listener field holds a single receiver, and a later setter call replaces the previous
     * one. When the field is null, results for that channel are logged and dropped.
     */
    private static PayListener sPayListener;
    private static SensorListener sSensorListener;
    private static LocationListener sLocationListener;

    /**
     * Bundle keys read by handleThirdLogin; a message with what 305 must carry its result under
     * these names.
     */
    public static final String THIRD_LOGIN_CODE = "third_login_code";
    public static final String THIRD_LOGIN_MESSAGE = "third_login_message";
    private static ThirdLoginListener sThirdLoginListener;

    /**
     * Bundle keys read by handleThirdPay for messages with what 306.
     */
    public static final String THIRD_PAY_CODE = "third_pay_code";
    public static final String THIRD_PAY_MESSAGE = "third_pay_message";
    private static CreateOrderListener sCreateOrderListener;

    /**
     * Bundle keys read by handleThirdSign for messages with what 307.
     */
    public static final String THIRD_SIGN_CODE = "third_sign_code";
    public static final String THIRD_SIGN_MESSAGE = "third_sign_message";
    private static ObtainSignListener sObtainSignListener;

    /**
     * The caller's load listener. It is separate from the internal listener that init installs on
     * PluginLoader, which forwards both outcomes to it.
     */
    private static LoaderListener mLoaderListener;

    private static PhotoAlbumListener sPhotoAlbumListener;
    /**
     * Bundle keys read by handlePhotoAlbumCallback for messages with what 308.
     */
    public static final String PHOTO_ALBUM_CODE = "photo_album_code";
    public static final String PHOTO_ALBUM_MESSAGE = "photo_album_message";

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public static void init(Context context) {
        // Any exception from setup, the support check or loading is caught and only its cause is
        // logged, so init never throws; a failure before startLoading leaves loading unstarted.
        try {
            // Runs before the support check, so the plugin manager is initialized even where
            // EnvironmentCheck rejects the device.
            PluginManager.getInstance(context).initialize();
            // When unsupported, nothing else happens: sContext stays null, loading never starts
            // and mIsLoaded stays false, so no load listener ever gets a result.
            if (EnvironmentCheck.isSupported(context)) {
                sContext = context.getApplicationContext();
                //设置加载监听器
                PluginLoader.getInstance(sContext).setListener(new LoaderListener() {
                    @Override
                    public void onLoadSuccess() {
                        // Both flags are set before any callback runs, so a listener registered
                        // from inside these callbacks sees the finished state through
                        // handleLoadListener.
                        mIsLoaded = true;
                        mLoadedResult = true;
                        if (mLoaderListener != null) {
                            mLoaderListener.onLoadSuccess();
                        }
                        // Deferred requests replay only if an earlier onActivityCreate recorded an
                        // Activity; otherwise every flag stays set and nothing is replayed.
                        if (mActivity != null) {
                            // Replays in lifecycle order: create, then resume, then login, then
                            // permissions. The debug flag is applied again right after the create
                            // call.
                            if (isRunOnCreate) {
                                isRunOnCreate = false;
                                Log.i("LogUtils", "Initialization init onSuccess onActivityCreate");
                                onActivityCreate(mActivity);
                                // Passes the value saved by setDebuggable, so a debug setting made
                                // before loading reaches LoadClass after the deferred create.
                                LoadClass.setDebuggable(mIsDebug);
                            }
                            if (isRunOnResume) {
                                isRunOnResume = false;
                                onActivityResume();
                            }
                            if (isShowLogin) {
                                isShowLogin = false;
                                showLogin(mActivity);
                            }
                            if (isShowPermissions) {
                                isShowPermissions = false;
                                showPermissions(mActivity);
                            }
                        }
                    }

                    @Override
                    public void onLoadFail() {
                        // Failure also marks loading as finished, so a later setLoaderListener
                        // call still receives onLoadFail. The deferred flags are left as they are.
                        mIsLoaded = true;
                        mLoadedResult = false;
                        if (mLoaderListener != null) {
                            mLoaderListener.onLoadFail();
                        }
                    }
                });
                PluginLoader.getInstance(context).startLoading();
            }
        } catch (Exception e) {
            Log.i("LogUtils", "init error : " + e.getCause());
        }
    }

    /**
     * 处理支付回调
     */
    private static void handlePayListener(Bundle handleMessage) {
        // 0, 支付成功
        // -1, 取消支付
        // 1, 支付失败
        // -2, 支付等待
        int payType = handleMessage.getInt("pay_type");
        // Bundle returns 0 for a missing int and null for a missing string, so a payload without
        // pay_type is treated as a success with code 0.
        int payCode = handleMessage.getInt("pay_code");
        String payMessage = handleMessage.getString("pay_message");
        // The payload is read before this check, so a null Bundle throws even when no listener is
        // set; mainHandler catches it.
        if (sPayListener == null) {
            Log.d("LogUtils", "payListener is null");
            return;
        }
        // Example: pay_type -2 with pay_code 5 calls onProcessing(5, message). A pay_type outside
        // 0, -1, 1 and -2 is ignored without any log.
        switch (payType) {
            case 0:
                sPayListener.onSuccess(payCode, payMessage);
                break;
            case -1:
                sPayListener.onCancel(payCode, payMessage);
                break;
            case 1:
                sPayListener.onFail(payCode, payMessage);
                break;
            case -2:
                sPayListener.onProcessing(payCode, payMessage);
            default:
                break;
        }
    }

    //================================  LOGIN  ================================

    /**
     * 申请权限
     *
     * @param activity Activity
     */
    public static void showPermissions(Activity activity) {
        // Exceptions from LoadClass are caught and logged, so asking for permissions before the
        // plugin is ready does not throw.
        try {
            LoadClass.showPermissions(activity);
        } catch (Exception e) {
            Log.i("LogUtils", "showPermissions : " + e.getCause());
        }
    }

    /**
     * 展示登录界面
     *
     * @param activity Activity
     */
    public static void showLogin(Activity activity) {
        try {
            // A null Activity is logged and not forwarded, so LoadClass never receives null from
            // this method.
            if (activity == null) {
                Log.i("LogUtils", "activity is null");
            } else {
                LoadClass.showLogin(activity);
            }
        } catch (Exception e) {
            Log.i("LogUtils", "showLogin : " + e.getCause());
        }
    }

    /**
     * 获取登录服务器需要的参数
     *
     * @return 字符串
     */
    public static String getPhoneMessages() {
        // Returns an empty string when LoadClass throws, so callers cannot tell a failure apart
        // from an empty result.
        String baseReq = "";
        try {
            baseReq = LoadClass.getPhoneMessages();
        } catch (Exception e) {
            Log.i("LogUtils", "getBaseReq : " + e.getCause());
        }
        return baseReq;
    }

    /**
     * 登出
     */
    public static void logout() {
        try {
            LoadClass.logout();
        } catch (Exception e) {
            Log.i("LogUtils", "logout :" + e.getCause());
        }
    }

    /**
     * 用户登录状态验证
     */
    public static void accountAuthToGameTime() {
        // Not wrapped in try, so an exception from LoadClass reaches the caller, unlike showLogin
        // or logout.
        LoadClass.accountAuth();
    }

    //================================  ACTIVITY  ================================

    /**
     * Create时调用
     *
     * @param activity Activity
     */
    public static void onActivityCreate(Activity activity) {
        try {
            Log.i("LogUtils", "Initialization onActivityCreate");
            // The Activity is recorded before forwarding, so even if LoadClass throws, later
            // replays in onLoadSuccess target this Activity.
            Initialization.mActivity = activity;
            LoadClass.onActivityCreate(activity);
        } catch (Exception e) {
            Log.i("LogUtils", "Initialization onActivityCreate error: " + e.getCause());
        }
    }

    /**
     * Activity销毁时调用
     */
    public static void onActivityDestroy() {
        LoadClass.onActivityDestroy();
        // Cleared only after forwarding. If LoadClass throws, the reference stays set and deferred
        // replays can still target it.
        mActivity = null;
    }

    /**
     * resume时调用
     */
    public static void onActivityResume() {
        Log.i("LogUtils", "Initialization onActivityResume");
        try {
            // Exceptions are caught and logged here; the log text reuses the onActivityCreate
            // label.
            LoadClass.onActivityResume();
        } catch (Exception e) {
            Log.i("LogUtils", "Initialization onActivityCreate error: " + e.getCause());
        }
    }

    /**
     * Activity的生命周期：可见 --> 不可见 --> 可见
     */
    public static void onActivityRestart() {
        // This method and the lifecycle forwarders below it have no try block, so exceptions from
        // LoadClass reach the caller's lifecycle method.
        LoadClass.onActivityRestart();
    }

    /**
     * 暂停时调用, 只是试图被切换, 还是可见
     */
    public static void onActivityPause() {
        LoadClass.onActivityPause();
    }

    /**
     * 停止时调用, 不可见
     */
    public static void onActivityStop() {
        LoadClass.onActivityStop();
    }

    /**
     * 配置变更后调用
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        LoadClass.onConfigurationChanged(newConfig);
    }

    /**
     * 回调, 与调用startActivityForResult对应
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoadClass.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Android 6.0以上权限设置的回调
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LoadClass.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Synchronized on the Initialization class, so page start and end calls from several threads
     * are forwarded one at a time.
     */
    public static synchronized void onPageStart(Activity activity, String pageName) {
        LoadClass.onPageStart(activity, pageName);
    }

    public static synchronized void onPageEnd() {
        LoadClass.onPageEnd();
    }

    //================================  SDK  ================================

    /**
     * 是否调试
     *
     * @param isDebuggable 是否调试
     */
    public static void setDebuggable(boolean isDebuggable) {
        // Stored as well as forwarded, so onLoadSuccess can apply it again after a deferred
        // onActivityCreate.
        Initialization.mIsDebug = isDebuggable;
        LoadClass.setDebuggable(isDebuggable);
    }

    /**
     * 重启游戏
     */
    public static void restartApp() {
        LoadClass.restartApp();
    }

    //================================  PAY  ================================

    /**
     * 发起支付
     */
    public static void launchPurchase(String cpOrderId, String productId, String productName, int amount, String currency, int quantity, String productDesc, String cpOrderDesc,
                                      int chargeType, int payStatus, int batchPayEnableX, String actualAmount) {
        LoadClass.launchPurchase(cpOrderId, productId, productName, amount, currency, quantity, productDesc, cpOrderDesc,
                chargeType, payStatus, batchPayEnableX, actualAmount);
    }

    /**
     * 发起支付
     *
     * @param orderInfo 订单信息
     */
    public static void launchPurchase(String orderInfo) {
        // Takes the whole order as one string; the separate-field overloads pass their fields to
        // LoadClass one by one.
        LoadClass.launchPurchase(orderInfo);
    }

    //================================  OTHER  ================================

    /**
     * 设置支付回调
     */
    public static void setPayListener(PayListener payListener) {
        // Takes effect for the next message with what 304; a null argument turns pay results into
        // a log line only.
        Initialization.sPayListener = payListener;
    }

    /**
     * 设置登录回调
     */
    public static void setLoginListener(LoginListener listener) {
        Initialization.mListener = listener;
    }

    /**
     * 加载监听
     */
    public static void setLoaderListener(LoaderListener loaderListener) {
        Initialization.mLoaderListener = loaderListener;
        // Checks right away, so a listener registered after loading finished still gets the stored
        // result. If loading is still running, the listener is called later by the internal
        // listener from init.
        handleLoadListener();
    }

    /**
     * Does nothing until loading has finished or while no listener is set. Each call repeats the
     * notification, so calling it twice after success calls onLoadSuccess twice.
     */
    public static void handleLoadListener() {
        if (mIsLoaded && mLoaderListener != null) {
            if (mLoadedResult) {
                mLoaderListener.onLoadSuccess();
            } else {
                mLoaderListener.onLoadFail();
            }
        }
    }

    /**
     * 获取相应手机的刘海屏信息
     */
    public static String getPhoneNotchInfo() {
        return LoadClass.getPhoneNotchInfo();
    }

    public static void postCrashLog(Object... args) {
        LoadClass.postCrashLog(args);
    }

    public static void postErrorLog(Object... args) {
        LoadClass.postErrorLog(args);
    }

    // 游戏节点埋点
    public static void startStep(Object... args) {
        LoadClass.startStep(args);
    }

    public static void finishStep(Object... args) {
        LoadClass.finishStep(args);
    }

    public static void startTask(Object... args) {
        LoadClass.startTask(args);
    }

    public static void processingTask(Object... args) {
        LoadClass.processingTask(args);
    }

    public static void finishTask(Object... args) {
        LoadClass.finishTask(args);
    }

    public static void operateFinal(Object... args) {
        LoadClass.operateFinal(args);
    }

    public static void roleRegister(Object... args) {
        LoadClass.roleRegister(args);
    }

    public static void roleLogin(Object... args) {
        LoadClass.roleLogin(args);
    }

    public static void roleLogout(Object... args) {
    }

    public static void payRequest(Object... args) {
        LoadClass.payRequest(args);
    }

    public static void paySuccess(Object... args) {
        LoadClass.paySuccess(args);
    }

    public static void payFail(Object... args) {
        LoadClass.payFail(args);
    }

    public static void payCancel(Object... args) {
        LoadClass.payCancel(args);
    }

    public static void alterCurrency(Object... args) {
        LoadClass.alterCurrency(args);
    }

    // 游戏节点埋点 end

    // 打开网页
    public static void goToWeb(String ad, int value) {
        LoadClass.goToWeb(ad, value);
    }

    // 第三方用户
    public static void addThirdUser(int type, String thirdId, String userProfile, String avatar, String gender,
                                    String country, String region, String jsonExt) {
        LoadClass.addThirdUser(type, thirdId, userProfile, avatar, gender, country, region, jsonExt);
    }

    public static void customizeEvent(Object... args) {
        LoadClass.customizeEvent(args);
    }

    public static void adCustomizeEvent(Object... args) {
        LoadClass.adCustomizeEvent(args);
    }

    public static void customizeEventToALiYun(Object... args) {
        LoadClass.customizeEventToALiYun(args);
    }

    public static void gotoMarket() {
        LoadClass.gotoMarket();
    }

    /**
     * Receives gravity and gyroscope readings from messages with what 301 and 302.
     */
    public static void setSensorListener(SensorListener sensorListener) {
        Initialization.sSensorListener = sensorListener;
    }

    /**
     * Receives results from messages with what 303, which are read from the same sensor_msg key as
     * sensor readings.
     */
    public static void setLocationListener(LocationListener locationListener) {
        Initialization.sLocationListener = locationListener;
    }

    public static void startGravitySensor() {
        LoadClass.startGravitySensor();
    }

    public static void startGyroscopeSensor() {
        LoadClass.startGyroscopeSensor();
    }

    public static void startVibrate(long time) {
        LoadClass.startVibrate(time);
    }

    public static void startLocation() {
        LoadClass.startLocation();
    }

    public static void setThirdLoginListener(ThirdLoginListener listener) {
        Initialization.sThirdLoginListener = listener;
    }

    private static void handleThirdLogin(Bundle bundle) {
        // Missing keys read as code 0 and a null message, which counts as success.
        int resultCode = bundle.getInt(THIRD_LOGIN_CODE);
        String resultMessage = bundle.getString(THIRD_LOGIN_MESSAGE);
        if (sThirdLoginListener == null) {
            Log.d("LogUtils", "sThirdLoginListener is null");
            return;
        }
        // Example: code 0 calls onSuccess(0, message); code 3 or -1 calls onFail with that same
        // code.
        if (resultCode == SUCCESS) {
            sThirdLoginListener.onSuccess(resultCode, resultMessage);
        } else {
            sThirdLoginListener.onFail(resultCode, resultMessage);
        }
    }

    public static void setCreateOrderListener(CreateOrderListener listener) {
        Initialization.sCreateOrderListener = listener;
    }

    private static void handleThirdPay(Bundle bundle) {
        int resultCode = bundle.getInt(THIRD_PAY_CODE);
        String resultMessage = bundle.getString(THIRD_PAY_MESSAGE);
        if (sCreateOrderListener == null) {
            Log.d("LogUtils", "sCreateOrderListener is null");
            return;
        }
        // Same split as the login handler: only SUCCESS goes to onSuccess, and every other code,
        // with the code itself passed on, goes to onFail.
        if (resultCode == SUCCESS) {
            sCreateOrderListener.onSuccess(resultCode, resultMessage);
        } else {
            sCreateOrderListener.onFail(resultCode, resultMessage);
        }
    }

    public static void setObtainSignListener(ObtainSignListener listener) {
        Initialization.sObtainSignListener = listener;
    }

    private static void handleThirdSign(Bundle bundle) {
        int resultCode = bundle.getInt(THIRD_SIGN_CODE);
        String resultMessage = bundle.getString(THIRD_SIGN_MESSAGE);
        if (sObtainSignListener == null) {
            Log.d("LogUtils", "sObtainSignListener is null");
            return;
        }
        // Same success and failure split, sent to the sign listener.
        if (resultCode == SUCCESS) {
            sObtainSignListener.onSuccess(resultCode, resultMessage);
        } else {
            sObtainSignListener.onFail(resultCode, resultMessage);
        }
    }

    public static void loginThirdAccount(String thirdAccountType) {
        LoadClass.loginThirdAccount(thirdAccountType);

    }

    public static void launchPurchase(String externalOrder, String productId, String externalProductName,
                                      int externalAmount, String currency, int externalQuantity, String thirdOrderExtraInfo1,
                                      String thirdOrderExtraInfo2, String thirdOrderExtraInfo3,
                                      int chargeType, int status, int batchPurchase, String from,
                                      String notifyUrl) {
        // Passes all fourteen arguments in declared order. This overload differs from the
        // twelve-argument one by its extra order info and its last two string arguments.
        LoadClass.launchPurchase(externalOrder, productId, externalProductName, externalAmount, currency, externalQuantity,
                thirdOrderExtraInfo1, thirdOrderExtraInfo2, thirdOrderExtraInfo3, chargeType, status, batchPurchase,
                from, notifyUrl);
    }

    public static void obtainSign(String appId, String rawData) {
        LoadClass.obtainSign(appId, rawData);
    }

    public static void queryOrder(String orderInfo) {
        LoadClass.queryOrder(orderInfo);
    }

    public static void commonPayVerify(String payload) {
        LoadClass.commonPayVerify(payload);
    }

    public static void renewPostCommonPayVerify(String payload) {
        LoadClass.renewPostCommonPayVerify(payload);
    }

    private static void handlePhotoAlbumCallback(Bundle bundle) {
        // Only the message reaches the listener; the code just picks between onSuccess and onFail.
        int resultCode = bundle.getInt(PHOTO_ALBUM_CODE);
        String resultMessage = bundle.getString(PHOTO_ALBUM_MESSAGE);
        if (sPhotoAlbumListener == null) {
            Log.d("LogUtils", "sPhotoAlbumListener is null");
            return;
        }
        if (resultCode == SUCCESS) {
            sPhotoAlbumListener.onSuccess(resultMessage);
        } else {
            sPhotoAlbumListener.onFail(resultMessage);
        }
    }

    public static void setPhotoAlbumListener(PhotoAlbumListener listener)  {
        Initialization.sPhotoAlbumListener = listener;
    }

    public static void jumpPhotoAlbum() {
        LoadClass.jumpPhotoAlbum();
    }

    /**
     * Bound to the main Looper, so every listener callback below runs on the UI thread no matter
     * which thread posted the message.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The cast comes before the try, so an obj that is not a Bundle throws
            // ClassCastException here, and this handler does not catch it.
            Bundle handleMessage = (Bundle) msg.obj;
            try {
                // A null obj makes the Bundle reads throw NullPointerException, which the catch
                // below handles. Codes 400 and the unknown ones read nothing, so a null obj is
                // harmless for them.
                switch (msg.what) {
                    case 200:
                        Log.d("LogUtils", "LOGIN_SUCCESS");
                        if (mListener != null) {
                            // The login payload must carry mode, account_name, account_type,
                            // open_id and access_token; a missing string arrives as null and a
                            // missing account_type as 0.
                            mListener.onLoginSuccess(handleMessage.getString("mode"),
                                    handleMessage.getString("account_name"),
                                    handleMessage.getInt("account_type"),
                                    handleMessage.getString("open_id"),
                                    handleMessage.getString("access_token"));
                        }
                        break;
                    case 300:
                        Log.d("LogUtils", "ERROR");
                        if (mListener != null) {
                            // A missing error_code arrives as 0, the same value as SUCCESS, and
                            // the listener still receives it through onError.
                            mListener.onError(handleMessage.getInt("error_code"),
                                    handleMessage.getString("error_message"));
                        }
                        break;
                    case 301:
                        Log.d("LogUtils", "GRAVITY_SENSOR");
                        if (sSensorListener != null) {
                            sSensorListener.onGravity(handleMessage.getString("sensor_msg"));
                        }
                        break;
                    case 302:
                        Log.d("LogUtils", "GYROSCOPE_SENSOR");
                        if (sSensorListener != null) {
                            sSensorListener.onGyroscope(handleMessage.getString("sensor_msg"));
                        }
                        break;
                    case 303:
                        Log.d("LogUtils", "LOCATION_TYPE");
                        if (sLocationListener!= null) {
                            sLocationListener.onLocation(handleMessage.getString("sensor_msg"));
                        }
                        break;
                    case 304:
                        Log.d("LogUtils", "JK_PAY");
                        handlePayListener(handleMessage);
                        break;
                    case 305:
                        Log.d("LogUtils", "THIRD_LOGIN");
                        handleThirdLogin(handleMessage);
                        break;
                    case 306:
                        Log.d("LogUtils", "THIRD_PAY");
                        handleThirdPay(handleMessage);
                        break;
                    case 307:
                        Log.d("LogUtils", "THIRD_SIGN");
                        handleThirdSign(handleMessage);
                        break;
                    case 308:
                        Log.d("LogUtils", "PHOTO_ALBUM");
                        handlePhotoAlbumCallback(handleMessage);
                        break;
                    case 400:
                        Log.d("LogUtils", "LOGOUT_SUCCESS");
                        if (mListener != null) {
                            mListener.onLogoutSuccess();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Exceptions thrown by listener callbacks are caught too, so one failing listener
                // does not break the main loop.
                Log.i("LogUtils", "mainHandler error : " + e.getCause());
                e.printStackTrace();
            }
        }
    };
}
