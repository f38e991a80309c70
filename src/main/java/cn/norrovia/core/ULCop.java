/*
 * Fetches remote settings (the cop data) once at startup and serves them by index. initCopInfo
 * builds a GET URL from the loaded config, the signing MD5 and device identifiers, and sends it on
 * a new thread. The callback stores the parsed response, records the outcome in copRequestResult
 * and copRequestFailReason, and reports it through ULAccountTask.postData. Readers pass the index
 * constants, which select rows of COP_ACCESS_KEY, to the typed getters, which return the caller's
 * default until a response has been stored. ULConfig.initConfigInfo must run before initCopInfo.
 */
package cn.norrovia.core;

import android.content.Context;
import android.util.Log;

import cn.norrovia.core.myinterface.ULIOkgo;
import cn.norrovia.module.sdk.ULAccountTask;
import cn.norrovia.utils.ULGetSign;
import cn.norrovia.utils.ULOkgoUtils;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import okhttp3.Call;
import okhttp3.Response;

public class ULCop {

    // 静态参数
    private static String TAG = "ULCop";
    /**
     * Set only by setCopJsonObject. It stays null until a response parses as JSON.
     */
    private static JsonObject copJsonObject = null;

    private static String copRequestUrl = "";
    /**
     * Becomes true when any response object is stored, including one whose code is -1. The readers
     * only log when it is false and never refuse to read.
     */
    private static boolean copInitFlag = false;

    /**
     * Stays "default" until a request finishes, then becomes "success" or "failed".
     */
    public static String copRequestResult = "default";
    private static String copRequestFailReason = "";

    /**
     * Read from the config key isUseCop. Only the exact string "0" skips the request; a missing
     * key means the request is made.
     */
    private static String isUseCop = "1";

    /**
     * Holds the first MD5 entry of the app signing info, filled by getRequestUrl. It stays empty
     * if no entry is found.
     */
    public static String signmd5 = "";

    /**
     * 参数的访问索引定义
     */
    private static int _ADD_IDX = 0;
    /**
     * Each constant takes the next value of _ADD_IDX in declaration order, from 0 to 27, and is
     * used as a row index into COP_ACCESS_KEY. A new setting needs its constant and its key row
     * inserted at the same position; otherwise every later index reads the wrong keys.
     */
    public static final int ADV_NATIVE_RESPONSE_CACHE_TIMEOUT    = _ADD_IDX++; // 原生广告缓存时间
    public static final int ADV_OPPO_INTER_REQUEST_CD            = _ADD_IDX++; // oppo插屏广告请求间隔
    public static final int ADV_SHOW_SPLASH_LIST                 = _ADD_IDX++; // 渠道广告开关
    public static final int ADV_SHOW_INTER_LIST                  = _ADD_IDX++; // 渠道广告开关
    public static final int ADV_SHOW_VIDEO_LIST                  = _ADD_IDX++; // 渠道广告开关
    public static final int ADV_SHOW_BANNER_LIST                 = _ADD_IDX++; // 渠道广告开关
    public static final int ADV_SHOW_URL_LIST                    = _ADD_IDX++; // 渠道广告开关
    public static final int ADV_SHOW_EMBEDDED_LIST               = _ADD_IDX++; // 渠道广告开关
    public static final int SDK_MORE_GAME                        = _ADD_IDX++; // 更多游戏开关
    public static final int UL_MORE_GAME_URL                     = _ADD_IDX++; // 更多游戏URL
    public static final int WEB_VIEW_PORTRAIT                    = _ADD_IDX++; // 广告横竖屏
    public static final int PAY_PRIORITY_OPERATOR                = _ADD_IDX++; // 支付优先顺序运营商优先
    public static final int PAY_PRIORITY_CHANNEL                 = _ADD_IDX++; // 支付优先顺序渠道优先
    public static final int EXIT_PRIORITY_OPERATOR               = _ADD_IDX++; // 退出优先顺序运营商优先
    public static final int EXIT_PRIORITY_CHANNEL                = _ADD_IDX++; // 退出优先顺序渠道优先
    public static final int CLOSE_SPLASH                         = _ADD_IDX++; // 是否关闭SDK闪屏
    public static final int ACCOUNT_LOOP_TIMEOUT                 = _ADD_IDX++; // 循环登录接口等待时间
    public static final int OPEN_ACCOUNT_SYSTEM                  = _ADD_IDX++; // 是否开启账户系统
    public static final int CLOSE_TIMEOUT_SYSTEM                 = _ADD_IDX++; // 是否关闭计时防沉迷
    public static final int ADV_REQUEST_TIMEOUT                  = _ADD_IDX++; // 广告等待时间
    public static final int CLOSE_PAY_LIMIT                      = _ADD_IDX++; // 是否开启支付限制
    public static final int PAY_BY_DAY_LIMIT                     = _ADD_IDX++; // 每日限额
    public static final int REQUEST_PAY_CD                       = _ADD_IDX++; // 请求支付接口CD
    public static final int CLOSE_PAY_CD_SYSTEM                  = _ADD_IDX++; // 是否关闭支付CD
    public static final int UL_PAY_LIST                          = _ADD_IDX++; // 支付是否只有运营平台
    public static final int UL_PAY_NAME_LIST                     = _ADD_IDX++; // 支付是否只有运营平台名字
    public static final int OPEN_UTWO_ADV                        = _ADD_IDX++; // 是否开启友二广告
    public static final int ADV_H5_URL                           = _ADD_IDX++; // 自己的广告H5地址

    /**
     * 对照表（i前缀是int型，b前缀是Boolean型，s前缀是String型）
     **/
    public static final String[][] COP_ACCESS_KEY = {
        {"i_sdk_adv_native_response_cache_timeout"}, // 原生广告缓存时间
        {"i_sdk_adv_oppo_inter_request_cd"},         // oppo插屏广告请求间隔
        {"s_sdk_adv_show_splash_list", "advshowsplashlist"},     // 闪屏广告开关
        {"s_sdk_adv_show_inter_list", "advshowinterlist"},       // 插屏广告开关
        {"s_sdk_adv_show_video_list", "advshowvideolist"},       // 视频广告开关
        {"s_sdk_adv_show_banner_list", "advshowbannerlist"},     // 横幅广告开关
        {"s_sdk_adv_show_url_list", "advshowurllist"},           // URL广告开关
        {"s_sdk_adv_show_embedded_list", "advshowembeddedlist"}, // EmbeddedView广告开关
        {"b_sdk_more_game", "ulMoreGame"},                       // 更多游戏开关
        {"s_sdk_adv_ul_more_game_url", "url_more_game"},         // 更多游戏URL
        {"i_sdk_adv_web_view_portrait", "isForcePortrait"},      // 广告横竖屏
        {"s_sdk_pay_priority_operator", "payPriorityOperator"},  // 支付优先顺序运营商优先
        {"s_sdk_pay_priority_channel", "payPriorityChannel"},    // 支付优先顺序渠道优先
        {"s_sdk_exit_priority_operator", "exitPriorityOperator"},// 退出优先顺序运营商优先
        {"s_sdk_exit_priority_channel", "exitPriorityChannel"},  // 退出优先顺序渠道优先
        {"b_sdk_adv_close_splash", "isCloseSplash"},             // 是否关闭SDK闪屏
        {"i_sdk_account_loop_timeout", "accountLoopTime"},       // 循环登录接口等待时间
        {"b_sdk_open_account_system", "isOpenAccount"},          // 是否开启账户系统
        {"b_sdk_close_timeout_system", "isCloseTimeOut"},        // 是否关闭计时防沉迷
        {"i_sdk_adv_request_timeout", "adv_timeout"},            // 广告等待时间
        {"b_sdk_close_pay_limit", "isCloseSumLimited"},          // 是否开启支付限制
        {"i_sdk_pay_by_day_limit", "DaySumLimited"},             // 每日限额
        {"i_sdk_request_pay_cd", "payCooldownTime"},             // 请求支付接口CD
        {"b_sdk_close_pay_cd_system", "isClosePayCoolDown"},     // 是否关闭支付CD
        {"s_sdk_ul_pay_list", "ulpay"},                          // 支付是否只有运营平台
        {"s_sdk_ul_pay_name_list", "ulpayname"},                 // 支付是否只有运营平台名字
        {"i_sdk_adv_open_utwo", "isUUCloseAdv"},                 // 是否开启友二广告
        {"s_sdk_adv_h5_url", "url_ad_h5"},                       // 自己的广告h5地址
    };

    /**
     * Builds the cop GET URL from the config fields plus device data.
     */
    public static String getRequestUrl(JsonObject jsonInfo, final Context context) {
        String url = "";
        try {
            // Each config key falls back to its default when missing: the game and channel ids
            // default to -1 and the version to empty.
            String cop_addr = ULTool.GetJsonVal(jsonInfo, "cop_addr", "http://copv6.example/getdata/");
            String cop_game_id = ULTool.GetJsonVal(jsonInfo, "cop_game_id", "-1");
            String cop_channel_id = ULTool.GetJsonVal(jsonInfo, "cop_channel_id", "-1");
            String cop_version = ULTool.GetJsonVal(jsonInfo, "cop_version", "");

            // getSingInfo is called twice and only the first entry is kept. When the list is
            // empty, signmd5 keeps its earlier value.
            if (ULGetSign.getSingInfo(context, "MD5").size() > 0)
                signmd5 = ULGetSign.getSingInfo(context, "MD5").get(0); // 获取MD5

            // The IMSI, the SIM serial and ANDROID_ID go into the query as imsi, iccid and uid.
            String imsi = ULTool.getIMSI(context);
            String iccid = ULTool.getSimSerialNumber(context);
            String androidId = android.provider.Settings.Secure.getString(
                context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            String deviceName = android.os.Build.MODEL;
            deviceName = deviceName.replace(' ', '_');

            // Values are appended as they are; only spaces in the device model are changed to
            // underscores. An exception in any lookup above skips this block, so the method then
            // returns an empty string.
            url += cop_addr + "?gameid=" + cop_game_id;
            url += "&version=" + cop_version;
            url += "&signmd5=" + signmd5;
            url += "&qudao=" + cop_channel_id;
            url += "&uid=" + androidId;
            url += "&os=android-" + android.os.Build.VERSION.RELEASE;
            url += "&devices=" + deviceName;
            url += "&imsi=" + imsi;
            url += "&iccid=" + iccid;

            ULLog.e(TAG, "copRequestUrl------->" + url);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public static void initCopInfo(final Context context) {
        JsonObject jsonInfo = ULConfig.getConfigJsonObject();

        isUseCop = ULTool.GetJsonVal(jsonInfo, "isUseCop", "1");
        if ("0".equals(isUseCop)) {
            ULLog.e(TAG, "cop is unavailable!");
        }
        else {
            // The URL is built once, on the calling thread, before the request thread starts.
            copRequestUrl = ULCop.getRequestUrl(jsonInfo, context);
            // The request runs on its own thread, so initCopInfo returns at once. Until the
            // callback stores a response, the getters return their defaults and getCopJsonObject
            // returns null.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ULOkgoUtils.doGet(copRequestUrl, context,
                            ULOkgoUtils.getStringCallback(new ULIOkgo() {
                                @Override
                                public void onSuccess(Object s, Call call, Response response) {
                                    // A null body is marked failed but, unlike the other outcomes,
                                    // is not reported through postData.
                                    if (s == null) {
                                        copRequestResult = "failed";
                                        copRequestFailReason = "cop返回的对象为null";
                                        ULLog.e(TAG, "initCopInfo: cop result error!");
                                    }
                                    else {
                                        try {
                                            String copInfoString = (String) s;
                                            ULLog.e(TAG, String.format("initCopInfo: copInfoString Is [%s]", copInfoString));
                                            JsonObject copObject = JsonObject.readFrom(copInfoString);

                                            // A missing code counts as 0, so every parsed response
                                            // except code -1 counts as success. With -1, the
                                            // reason is taken from the response's mess field.
                                            int code = ULTool.GetJsonValInt(copObject, "code", 0);

                                            copRequestResult = (code == -1 ? "failed" : "success");
                                            if (code == -1) {
                                                copRequestFailReason = ULTool.GetJsonVal(copObject, "mess", "");
                                            }
                                            // The object is stored even when the code is -1, so
                                            // any values it carries are still served by the
                                            // getters.
                                            setCopJsonObject(copObject);
                                        }
                                        catch (Exception e) {
                                            ULLog.e(TAG, "initCopInfo: JsonObject Read Failed!");
                                            copRequestResult = "failed";
                                            copRequestFailReason = "json对象解析异常";
                                            e.printStackTrace();
                                        }
                                        // Sent after both a parsed and an unparsable body; the
                                        // array is "4", "coprequest", the result and the reason.
                                        ULAccountTask.postData(new String[]{String.valueOf(4), "coprequest", copRequestResult, copRequestFailReason});
                                    }
                                }

                                @Override
                                public void onError(Call call, Response response, Exception e) {
                                    ULLog.e(TAG, "cop请求异常:" + e);
                                    copRequestResult = "failed";
                                    if (e != null) {
                                        String errorMsg = e.toString();
                                        // Keeps at most 120 characters of the exception text: a
                                        // 150-character message is cut to its first 120, while a
                                        // 90-character one is kept whole.
                                        if (errorMsg.length() > 120) {
                                            copRequestFailReason = errorMsg.substring(0, 120);
                                        }
                                        else {
                                            copRequestFailReason = errorMsg;
                                        }
                                    }
                                    else {
                                        copRequestFailReason = "cop请求异常";
                                    }
                                    ULAccountTask.postData(new String[]{String.valueOf(4), "coprequest", copRequestResult, copRequestFailReason});
                                }
                            })
                        );
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * When nothing has been stored it only logs, then returns the field, which is null in that
     * case.
     */
    public static JsonObject getCopJsonObject() {
        if (!copInitFlag) {
            ULLog.e(TAG, "getCopJsonObject: copJsonObject Is Not Inited!");
        }
        return copJsonObject;
    }

    /**
     * Returns "{}" instead of null before a response is stored.
     */
    public static String getCopJsonString() {
        return (copJsonObject == null ? "{}" : copJsonObject.toString());
    }

    public static void setCopJsonObject(JsonObject obj) {
        copInitFlag = true;
        copJsonObject = obj;
    }

    /**
     * Returns null when no object is stored, when the index is outside 0 to 27, when none of the
     * row's keys is present, or when the first present value is not a JSON string.
     */
    public static String getCopStringByIdx(int valIdx) {
        String valStr = null;
        if (!copInitFlag) {
            ULLog.e(TAG, "getCopJsonObject: copJsonObject Is Not Inited!");
        }
        if (copJsonObject != null) {
            if (valIdx < COP_ACCESS_KEY.length && valIdx >= 0) {
                String[] keyList = COP_ACCESS_KEY[valIdx];
                if (keyList != null) {
                    // 如果有多个键，依次取，取到第一个为止
                    JsonValue jsonValue = null;
                    // Keys are tried in row order and the first present one wins, even if its
                    // value is not a string; the later keys are then not tried.
                    for (int i = 0; i < keyList.length; i++) {
                        jsonValue = copJsonObject.get(keyList[i]);
                        if (jsonValue != null) {
                            break;
                        }
                    }
                    if (jsonValue != null) {
                        if (jsonValue.isString()) {
                            valStr = jsonValue.asString();
                        }
                        else {
                            Log.e(TAG, "getCopStringByIdx: Cop Value Is Not String, Return null!");
                        }
                    }
                }
            }
        }
        return valStr;
    }

    /**
     * Falls back to the default whenever the lookup gives null or throws.
     */
    public static String getCopString(int valIdx, String defaultString) {
        try {
            String valStr = getCopStringByIdx(valIdx);
            if (valStr != null) {
                return valStr;
            }
        } catch (Exception ignore) {
        }
        return defaultString;
    }

    /**
     * Boolean.parseBoolean is true only for "true", ignoring case. A stored "1" or "yes" therefore
     * gives false rather than the default; the default applies only when the value is missing or
     * is not a string.
     */
    public static boolean getCopBoolean(int valIdx, boolean defaultBoolean) {
        try {
            String valStr = getCopStringByIdx(valIdx);
            if (valStr != null) {
                return Boolean.parseBoolean(valStr);
            }
        } catch (Exception ignore) {
        }
        return defaultBoolean;
    }

    /**
     * For example, ADV_REQUEST_TIMEOUT is 19, so the row holds i_sdk_adv_request_timeout and
     * adv_timeout. "adv_timeout":"5" yields 5, but a JSON number 5 is not a string, so the default
     * is returned. Text such as "5s" also fails parsing and gives the default.
     */
    public static int getCopInt(int valIdx, int defaultInt) {
        try {
            String valStr = getCopStringByIdx(valIdx);
            if (valStr != null) {
                return Integer.parseInt(valStr);
            }
        } catch (Exception ignore) {
        }
        return defaultInt;
    }

    /**
     * The default is clamped too. With default 3, min 1 and max 10, a stored "25" gives 10, "-4"
     * gives 1, and a missing value gives 3.
     */
    public static int getCopIntRange(int valIdx, int defaultInt, int minInt, int maxInt) {
        int realInt = getCopInt(valIdx, defaultInt);
        return (realInt < minInt ? minInt : (realInt > maxInt ? maxInt : realInt));
    }
}
