/*
 * Links the Firebase messaging service to PushHandler. register and checkToken read the current
 * token, store it and report it to PushHandler.onRegistered. unregister deletes the token and
 * reports the one that was stored. Incoming messages are turned into intent extras for
 * PushHandler.onMessage. The static methods take the context to use, so they work from an activity
 * or from the service instance.
 */
package com.ixtenix.funnetworks.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Bridge between the messaging service (Firebase) and PushHandler: registration with the token,
 * unregistration, token changes and incoming messages (the manifest registers it as the messaging
 * service's receiver).
 */
public class PushHandlerImpl extends FirebaseMessagingService {

    public static void register(Activity activity) {
        String token = FirebaseMessaging.getInstance().getToken();
        PushHandler.setFirebasePushNotificationToken(activity, token);
        PushHandler.onRegistered(activity, token);
    }

    public static void unregister(Activity activity) {
        // Read before the stored token is cleared, so onUnregistered still receives the old token.
        String token = PushHandler.getFirebasePushNotificationToken(activity);
        FirebaseMessaging.getInstance().deleteToken();
        PushHandler.setFirebasePushNotificationToken(activity, null);
        PushHandler.onUnregistered(activity, token);
    }

    /** Registers the current token again when it differs from the stored one (opted-in users). */
    public static void checkToken(Context context) {
        // Users who are not opted in are left unregistered, even if a token exists.
        if (!PushHandler.isUserOptedInPushNotifications(context)) {
            return;
        }
        String token = FirebaseMessaging.getInstance().getToken();
        // Only a changed token is stored and reported again: a stored "a" with a current "b"
        // stores "b" and calls onRegistered.
        if (!token.equals(PushHandler.getFirebasePushNotificationToken(context))) {
            PushHandler.setFirebasePushNotificationToken(context, token);
            PushHandler.onRegistered(context, token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The service instance serves as the context.
        onMessageReceived(this, message.getData());
    }

    /** A message from the messaging service: its data become the extras PushHandler reads. */
    public static void onMessageReceived(Context context, Map<String, String> data) {
        Intent intent = new Intent();
        // Each data pair becomes one string extra; keys are unique because the data is a map.
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        PushHandler.onMessage(context, intent, false);
    }
}
