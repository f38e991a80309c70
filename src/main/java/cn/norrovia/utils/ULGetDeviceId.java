/*
 * Returns one user id per device, preferring the system id and otherwise a generated one that
 * persists.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * 设备的用户id：ANDROID_ID，取不到时生成一个UUID并保存
 */
public class ULGetDeviceId {

    public static String getUserId(Context context) {
        // Any non-empty ANDROID_ID wins, so the saved UUID is used only when that id is missing.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.length() > 0) {
            return androidId;
        }
        SharedPreferences sp = context.getSharedPreferences("ul_device_id", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", "");
        // An empty value means no UUID is saved yet. The new one is written with apply, which
        // saves asynchronously, and the same value comes back on later calls until app data is
        // cleared.
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
