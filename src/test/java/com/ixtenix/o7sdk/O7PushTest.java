/*
 * Checks push handling against StandInServer: the messaging token is registered at the
 * subscription path, incoming messages become notifications, and unregistering follows.
 * pushRequests joins the bodies of requests with one method, so a test can wait for a POST or for
 * a DELETE. Both tests start through O7GameJobsTest.startWithGrid and read notifications through
 * Robolectric's NotificationManager shadow.
 */
package com.ixtenix.o7sdk;

import static com.ixtenix.o7sdk.O7StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.push.PushHandlerImpl;

import host.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/**
 * Job: push. Once the grid names the push backend, the messaging service's token is registered
 * there; a message becomes a notification; opting out unregisters.
 */
@RunWith(RobolectricTestRunner.class)
public class O7PushTest {
    private static final String PUSH_PATH = "/rest/push/v1/subscription";

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.clear();
    }

    private static String pushRequests(String method) {
        StringBuilder sb = new StringBuilder();
        for (StandInServer.Request r : StandInServer.requests()) {
            if (method.equals(r.method) && PUSH_PATH.equals(r.path)) {
                // The | separator keeps separate bodies apart and makes the result non-empty for
                // any matching request, which the DELETE wait relies on.
                sb.append(r.bodyText()).append('|');
            }
        }
        return sb.toString();
    }

    @Test
    public void tokenIsRegisteredMessagesAreShownAndOptingOutUnregisters() throws Exception {
        final GameActivity game = O7GameJobsTest.startWithGrid();

        waitFor(() -> pushRequests("POST").contains("pushToken"));
        // The POST body must contain the token PushHandler reports, so the registration used the
        // current token.
        assertTrue(pushRequests("POST").contains(PushHandler.getFirebasePushNotificationToken(game)));
        assertTrue(PushHandler.isUserOptedInPushNotifications(game));

        Map<String, String> message = new HashMap<>();
        message.put("title", "News");
        message.put("short", "Hello");
        message.put("long", "Hello from the game");
        // Called directly with the title, short and long keys; the notification's title is
        // expected to equal title.
        PushHandlerImpl.onMessageReceived(game, message);
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("News", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // the message's event, queued, goes out with the analytics of the next start
        Robolectric.buildActivity(GameActivity.class, new Intent(game, GameActivity.class)).setup();
        O7SDK.addAndSendEvent("push-check", "app-features", null, null, null, null, null, null, null, false);
        waitFor(() -> O7GameJobsTest.eventsPosted().contains("notification-remote"));

        // After unregister, a DELETE to the subscription path is awaited and the user no longer
        // counts as opted in.
        PushHandler.unregister(game);
        waitFor(() -> !pushRequests("DELETE").isEmpty());
        assertFalse(PushHandler.isUserOptedInPushNotifications(game));
    }

    @Test
    public void aMessageDeliveredToTheManifestsMessagingServiceShowsTheNotification() throws Exception {
        final GameActivity game = O7GameJobsTest.startWithGrid();
        // Waits until the user is opted in, so the delivery below reaches a registered app.
        waitFor(() -> PushHandler.isUserOptedInPushNotifications(game));

        // as Android delivers it: the service that the manifest registers for the messaging
        // service's action is started with the message's data as extras
        Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(game.getPackageName());
        // resolveService finds the service that the manifest registers for the action. Its class
        // is then loaded by name, so the test never names that class.
        ResolveInfo service = game.getPackageManager().resolveService(delivery, 0);
        delivery.putExtra("title", "News").putExtra("short", "Hello").putExtra("long", "Hello from the game");
        // create and startCommand(0, 1) run the service's start path with flags 0 and start id 1,
        // using the intent's extras as the message data.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), delivery)
                .create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("News", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
