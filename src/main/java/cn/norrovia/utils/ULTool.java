/*
 * Reads values from minimal-json objects, falling back to a default instead of throwing. It looks
 * up settings in cop first and the config file second, merges JSON objects, and reads device, app
 * and network info. The device getters catch every exception, so a missing permission never
 * reaches callers.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cn.norrovia.core.ULConfig;
import cn.norrovia.core.ULCop;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * 通用工具：JSON取值（对象为null或没有该键时返回默认值）和设备信息（没有权限时返回""）
 */
public class ULTool {

    public static String GetJsonVal(JsonObject obj, String key, String def) {
        JsonValue val = obj == null ? null : obj.get(key);
        if (val == null || val.isNull()) {
            return def;
        }
        // Non-string values come back as their JSON text: 5 gives "5", true gives "true", and an
        // object gives its serialized form. A JSON null returns def, the same as a missing key.
        return val.isString() ? val.asString() : val.toString();
    }

    public static int GetJsonValInt(JsonObject obj, String key, int def) {
        try {
            JsonValue val = obj == null ? null : obj.get(key);
            if (val != null) {
                // A number or a numeric string converts, so 12 or "12" gives 12. "abc", a JSON
                // null or any other failing conversion lands in the catch and returns def.
                return val.isNumber() ? val.asInt() : Integer.parseInt(val.asString());
            }
        } catch (Exception ignore) {
        }
        return def;
    }

    public static boolean GetJsonValBoolean(JsonObject obj, String key, boolean def) {
        JsonValue val = obj == null ? null : obj.get(key);
        if (val == null) {
            return def;
        }
        if (val.isBoolean()) {
            return val.asBoolean();
        }
        // Boolean.parseBoolean ignores case, so "TRUE" gives true and every other string gives
        // false, not def. Numbers and JSON null give def.
        return val.isString() ? Boolean.parseBoolean(val.asString()) : def;
    }

    public static JsonObject GetJsonValObject(JsonObject obj, String key, JsonObject def) {
        JsonValue val = obj == null ? null : obj.get(key);
        // A key holding an array, a string or JSON null returns def.
        return val != null && val.isObject() ? val.asObject() : def;
    }

    // 先取cop的值，再取配置文件的值，都没有时返回默认值
    public static String getCopOrConfigString(String key, String def) {
        // The config lookup runs first and becomes the default of the cop lookup, so a key that
        // cop holds as JSON null also falls through to config. With cop lacking "k", config
        // holding "x" and def "d", the result is "x".
        return GetJsonVal(ULCop.getCopJsonObject(), key, GetJsonVal(ULConfig.getConfigJsonObject(), key, def));
    }

    public static String[] getStrArray(String... strings) {
        // Varargs hands back the array built at the call site; a call with no arguments gives an
        // empty array.
        return strings;
    }

    // 把second合并进first的拷贝，isCover为false时first已有的键保持不变
    public static JsonObject mergeJson(JsonObject first, JsonObject second, boolean isCover) {
        // Copying through toString and readFrom leaves first unchanged; a null first starts from
        // an empty object.
        JsonObject result = first == null ? new JsonObject() : JsonObject.readFrom(first.toString());
        if (second != null) {
            for (JsonObject.Member member : second) {
                // With first {a:1, b:2} and second {b:3, c:4}, isCover false gives {a:1, b:2, c:4}
                // and true gives {a:1, b:3, c:4}. A key in first that holds JSON null counts as
                // present.
                if (isCover || result.get(member.getName()) == null) {
                    result.set(member.getName(), member.getValue());
                }
            }
        }
        return result;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getIMSI(Context context) {
        try {
            String imsi = getTelephonyManager(context).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSimSerialNumber(Context context) {
        try {
            String iccid = getTelephonyManager(context).getSimSerialNumber();
            return iccid == null ? "" : iccid;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMEI(Context context) {
        try {
            String imei = getTelephonyManager(context).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getProvidersName(Context context) {
        try {
            String name = getTelephonyManager(context).getSimOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppName(Context context) {
        try {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // True only for an active network that is connected; no active network gives false.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
