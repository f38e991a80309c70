/*
 * Offers static hooks for application init, activity setup, pause, resume, activity-start
 * interception and callback setup, all with empty bodies, so call order has no effect; the only
 * state is the public beAndroidCompliant flag, false by default.
 */
package com.ixtenix.talkingfriends.ad.postitial;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

public class O7Postitial {
    public static boolean beAndroidCompliant = false;

    public static void setupCallback(PostitialCallback callback) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void interceptStartActivity(Application application, Intent intent) {
    }

    public static void setup(Activity activity) {
    }

    public static void init(Application application) {
    }
}
