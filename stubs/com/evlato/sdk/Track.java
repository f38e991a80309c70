/*
 * init must run before any other call, because send and getPhoneNotchInfo read the handler and
 * context it stores. Each call is appended to a copy-on-write list that calls() snapshots. Replies
 * are handler messages 200 for login, 400 for logout and 304 for a purchase, each carrying a
 * Bundle as obj.
 */
package com.evlato.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the outside sign-in and billing plugin that com.quanorix loads through
 * Plugin's class loader (Constants.TRACK_CLASS_NAME). It is not the real service: login answers a
 * stand-in account; pay answers unpaid (failed) unless a test's own call to setPaid(true) lets an
 * order with an amount succeed. Results go to the Handler given to init, as the messages that
 * Initialization.mainHandler reads. The calls it gets are kept in calls().
 */
public class Track {
    public static Track sInstance;
    private static Context sContext;
    private static Handler sHandler;
    private static boolean sPaid = false;
    private static final List<String> sCalls = new CopyOnWriteArrayList<>();

    public static void init(Context context, Handler handler) {
        sContext = context;
        sHandler = handler;
        sInstance = new Track();
    }

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static List<String> calls() {
        return new ArrayList<>(sCalls);
    }

    private static void send(int what, Bundle bundle) {
        sHandler.sendMessage(sHandler.obtainMessage(what, bundle));
    }

    public static void showLogin(Activity activity) {
        sCalls.add("showLogin");
        Bundle bundle = new Bundle();
        bundle.putString("mode", "standin");
        bundle.putString("account_name", "standin");
        bundle.putInt("account_type", 0);
        bundle.putString("open_id", "standin-" + Build.MODEL);
        bundle.putString("access_token", Long.toString(System.currentTimeMillis()));
        send(200, bundle);
    }

    public static String getPhoneNotchInfo() {
        DisplayMetrics metrics = sContext.getResources().getDisplayMetrics();
        JsonObject info = new JsonObject();
        info.add("brand", Build.BRAND);
        info.add("isNotchScreen", false);
        info.add("screenWidth", metrics.widthPixels);
        info.add("screenHeigh", metrics.heightPixels);
        info.add("notchWidth", 0);
        info.add("notchHeigh", 0);
        return info.toString();
    }

    public static String getPhoneMessages() {
        JsonObject messages = new JsonObject();
        messages.add("brand", Build.BRAND);
        messages.add("model", Build.MODEL);
        messages.add("os", "android-" + Build.VERSION.RELEASE);
        return messages.toString();
    }

    public void logout() {
        sCalls.add("logout");
        send(400, new Bundle());
    }

    public void onActivityCreate(Activity activity) {
        sCalls.add("onActivityCreate");
    }

    public void onActivityResume() {
        sCalls.add("onActivityResume");
    }

    public void onActivityRestart() {
        sCalls.add("onActivityRestart");
    }

    public void onActivityPause() {
        sCalls.add("onActivityPause");
    }

    public void onActivityStop() {
        sCalls.add("onActivityStop");
    }

    public void onActivityDestroy() {
        sCalls.add("onActivityDestroy");
    }

    public void onEvent(int event, LinkedList params) {
        sCalls.add("onEvent " + event + " " + params);
    }

    /**
     * Parameters as ULJinkePay fills them: the amount (in fen) is the fourth.
     */
    public void launchPurchase(String productId, String orderId, String productName, int amount, String currency,
                               int quantity, String userId, String from, int chargeType, int roleLevel,
                               int batchPay, String goodsName) {
        sCalls.add("launchPurchase " + productId + " " + amount);
        Bundle bundle = new Bundle();
        if (sPaid && amount > 0) {
            bundle.putInt("pay_type", 0);
            bundle.putInt("pay_code", 0);
            bundle.putString("pay_message", "paid");
        } else {
            bundle.putInt("pay_type", 1);
            bundle.putInt("pay_code", -1);
            bundle.putString("pay_message", amount > 0 ? "stand-in billing: not paid" : "invalid amount");
        }
        send(304, bundle);
    }
}
