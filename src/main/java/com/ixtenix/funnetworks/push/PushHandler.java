/*
 * Manages push notification registration, incoming push messages and the local records kept about
 * them, all through static state. Registration goes to an installed PushRegistrationOverride if
 * there is one. Otherwise it saves request parameters to the "prefs" SharedPreferences and
 * delegates to PushHandlerImpl. The onRegistered and onUnregistered callbacks store the opt-in
 * flag and send a POST or DELETE to the backend on a worker thread, then notify the EventBus and
 * the single observer on success. onMessage turns a message's extras into a notification,
 * broadcasts a package-scoped intent and logs an analytics event. The static channelId and
 * channelSound fields carry each message's channel settings into the channel-creation helpers.
 */
package com.ixtenix.funnetworks.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

public class PushHandler {

	public static final String TAG = PushHandler.class.getName();

	/**
	 * Name of the SharedPreferences file that holds the accumulated expanded text, one entry per
	 * nonzero group number.
	 */
	public static final String EXPANDED_NOTIFICATIONS = "expandedNotifications";

	public static final String DEFAULT_CHANNEL = "default";

	/**
	 * Channel id for the notification being built. It starts empty, onMessage overwrites it on the
	 * launcher-intent path, and the channel helpers read it.
	 */
	public static String channelId = "";
	/**
	 * Sound name from the last launcher-path message's "sound" extra, or null.
	 * createNotificationChannel replaces null with "tf_notification".
	 */
	public static String channelSound = null;

	/**
	 * Holds a single observer: registering another one replaces it. onRegistered and
	 * onUnregistered call it from their worker threads.
	 */
	private static PushRegistrationObserver pushObserver;
	/**
	 * When set, register and unregister hand all work to it and skip PushHandlerImpl and the
	 * parameter snapshot.
	 */
	private static PushRegistrationOverride pushRegOverride;
	/**
	 * When non-null, this name replaces the context's package name in the backend request query.
	 * It is saved at register time and restored with the other request parameters.
	 */
	private static String mPackageNameOverride = null;

	private static Dialog progress;

	/**
	 * Base notification id. The message's group number is added to it, so each group keeps and
	 * replaces one notification slot.
	 */
	public final static int NOTIFICATION_ID = 1232;

	/**
	 * Keys in the "prefs" SharedPreferences file. The SP_REQUEST_ keys hold the values needed to
	 * rebuild a backend request when the static FunNetworks values are gone.
	 */
	private static final String PUSH_NOTIFICATION_SUBSCRIBED_STATUS = "fb_state";
	private static final String PUSH_NOTIFICATION_FIREBASE_TOKEN = "fb_token";
	private static final String SP_REQUEST_ACCOUNT_ID = "spRequestAccountId";
	private static final String SP_REQUEST_GRID_URL_PLATFORM = "spRequestGridUrlPlatform";
	private static final String SP_REQUEST_GRID_URL_PREFIX = "spRequestGridUrlPrefix";
	private static final String SP_REQUEST_UID = "spRequestUid";
	private static final String SP_REQUEST_USER_AGENT = "spRequestUserAgent";
	private static final String SP_REQUEST_PACKAGE_NAME_OVERRIDE = "spRequestPackageNameOverride";


	public static void setPackageNameOverride(String newValue) {
		mPackageNameOverride = newValue;
	}

	/**
	 * Used only for the query parameters in sendPushRequest. onMessage builds its intents and
	 * resource lookups with the real package name.
	 */
	private static String getPackageName(Context context) {
		return mPackageNameOverride != null ? mPackageNameOverride : context.getPackageName();
	}


	public static void registerObserver(PushRegistrationObserver observer) {
		pushObserver = observer;
	}

	public static void unregisterObserver() {
		pushObserver = null;
	}

	// set up override for push registration
	public static void setPushRegOverride(PushRegistrationOverride pushRegOverride) {
		PushHandler.pushRegOverride = pushRegOverride;
	}

	/**
	 * An override's exceptions are printed and swallowed, so the caller gets no failure signal. On
	 * the default path the parameters are saved before delegating, so onRegistered can restore
	 * them if they are lost.
	 */
	public static void register(Activity context) {
		if (pushRegOverride != null) {
			try {
				pushRegOverride.register(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			saveRequestParametersToSharedPreferences(context);
			com.ixtenix.funnetworks.push.PushHandlerImpl.register(context);
		}
	}

	/**
	 * Unlike register, this path saves no request parameters.
	 */
	public static void unregister(Activity context) {
		if (pushRegOverride != null) {
			try {
				pushRegOverride.unregister(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			com.ixtenix.funnetworks.push.PushHandlerImpl.unregister(context);
		}
	}

	public static void checkToken(Context context) {
		com.ixtenix.funnetworks.push.PushHandlerImpl.checkToken(context);
	}

	/**
	 * Returns true only if the ADM class loads. Any Exception from the lookup is treated as
	 * meaning ADM is unsupported.
	 */
	public static boolean isADMAvailable() {
		boolean available = false;

		try {
			Class.forName("com.amazon.device.messaging.ADM");
			available = true;
		} catch (Exception e) {
			// do nothing -> don't support ADM
		}

		return available;
	}

	/**
	 * Builds the body {"pushToken": registrationId} and POSTs it through sendPushRequest. Success
	 * fires EventBus event -900 and informs the observer. Failure is only visible in the logs.
	 */
	public static void onRegistered(Context context, final String registrationId) {
		Logger.debug(TAG, "Push registration!");

		// The opt-in flag is set before the backend call, so it stays true even if the request
		// fails.
		toggleUserOptedInPushNotifications(context, true);
		// Must run before sendPushRequest, which reads the UID and URL parts from FunNetworks.
		applyRequestParametersFromSharedPreferencesMaybe(context);

		String body = null;

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("pushToken", registrationId);
			body = jsonObject.toString();
		} catch (JSONException e) {
			// If building the JSON fails, body stays null and the POST is still sent without a
			// body.
			Logger.error(TAG, "Cannot create JSONObject", e);
		}

		final String finalBody = body;
		// The HTTP call runs on a new thread because Android forbids network access on the main
		// thread.
		new Thread() {
			@Override
			public void run() {
				boolean success = sendPushRequest(context, finalBody, RESTClient.RequestType.POST);

				if (success) {
					Logger.debug(TAG, "Push successfully registered on backend");

					// The EventBus event is posted to the main thread, while the observer below is
					// called directly on this worker thread.
					Util.postOnMainThread(new Runnable() {
						@Override
						public void run() {
							EventBus.getInstance().fireEvent(-900);
						}
					});

					if (pushObserver != null) {
						pushObserver.onRegistered(registrationId);
					}
				}
			}
		}.start();
	}

	/**
	 * Clears the opt-in flag first, so later remote messages are ignored even if the DELETE fails.
	 * Success fires event -901 and informs the observer.
	 */
	public static void onUnregistered(Context context, String registrationId) {
		Logger.debug(TAG, "Push unregistration!");

		toggleUserOptedInPushNotifications(context, false);

		new Thread() {
			@Override
			public void run() {
				boolean success = sendPushRequest(context, null, RESTClient.RequestType.DELETE);

				if (success) {
					Logger.debug(TAG, "Push successfully unregistered on backend");

					Util.postOnMainThread(new Runnable() {
						@Override
						public void run() {
							EventBus.getInstance().fireEvent(-901);
						}
					});

					if (pushObserver != null) {
						pushObserver.onUnregistered();
					}
				}
			}
		}.start();
	}

	/**
	 * Only logs the error and forwards it. The stored opt-in flag is left unchanged.
	 */
	public static void onError(Context context, String errorId) {
		Logger.warning(TAG, "Push registration error, unable to Register: %s", errorId);

		if (pushObserver != null) {
			pushObserver.onError(errorId);
		}
	}

	/**
	 * Local reminders skip the opt-in check. Without extras, a "short" string or a "long" string
	 * the method returns early. In that case nothing is shown, broadcast or logged to analytics.
	 */
	public static void onMessage(Context context, Intent intent, boolean isLocalReminder) {
		Logger.debug(TAG, "Push message!");

		if (isLocalReminder || isUserOptedInPushNotifications(context)) {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				Logger.warning(TAG, "No extras");
				return;
			}

			String tickerText = extras.getString("short");
			if (tickerText == null) {
				Logger.warning(TAG, "No 'short' string");
				return;
			}

			String contentTitle = extras.getString("title");
			// A missing or empty title falls back to the app name.
			if (contentTitle == null || contentTitle.equals(""))
				contentTitle = context.getString(R.string.app_name);

			String contentUrl = extras.getString("url");

			String contentText = extras.getString("long");
			if (contentText == null) {
				Logger.warning(TAG, "No 'long' string");
				return;
			}

			// A missing or non-numeric group leaves 0, which turns off text accumulation. For
			// example, group "3" gives notification id 1235 and history key "3".
			int group = 0;
			if (extras.containsKey("group"))
				try {
					group = Integer.parseInt(extras.getString("group"));
				} catch (Exception e) {
				}

			long when = System.currentTimeMillis();

			Intent notificationIntent;
			// Without a url the launcher activity is opened with the message data. With a url an
			// ACTION_VIEW intent for it is used, and channelId and channelSound keep their
			// previous values.
			if (contentUrl == null) {
				notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				if (notificationIntent == null) {
					Logger.error(TAG, "Cannot find launcher activity class");
					return;
				}
				// launchedViaNotification and actionTs carry the same timestamp as the
				// notification's when value.
				notificationIntent.putExtra("launchedViaNotification", when);
				if (extras.containsKey("pnd"))
					notificationIntent.putExtra("pnd", extras.getString("pnd"));
				if (extras.containsKey("action")) {
					notificationIntent.putExtra("action", extras.getString("action"));
					notificationIntent.putExtra("actionTs", when);
				}
				if (extras.containsKey("socialId"))
					notificationIntent.putExtra("socialId", extras.getString("socialId"));

				if (extras.containsKey("pushType")) {
					notificationIntent.putExtra("pushType", extras.getString("pushType"));
				}

				if (extras.containsKey("social"))
					notificationIntent.putExtra("social", "true");
				if (extras.containsKey("messages"))
					notificationIntent.putExtra("messages", "true");
				if (extras.containsKey("reminder"))
					notificationIntent.putExtra("reminder", "true");
				if (extras.containsKey("altId"))
					notificationIntent.putExtra("altId", extras.getString("altId"));
				if (extras.containsKey("button1"))
					notificationIntent.putExtra("button1", extras.getString("button1"));
				if (extras.containsKey("button2"))
					notificationIntent.putExtra("button2", extras.getString("button2"));

				if (extras.containsKey("channelID"))
					channelId = extras.getString("channelID");
				else
					channelId = DEFAULT_CHANNEL;

				if (extras.containsKey("sound"))
					channelSound = extras.getString("sound");
				else
					channelSound = null;

				if (extras.containsKey("fE"))
					notificationIntent.putExtra("fE", extras.getString("fE"));
				if (extras.containsKey("mID"))
					notificationIntent.putExtra("mID", extras.getString("mID"));

				// putExtras copies every message extra into the intent and replaces same-named
				// values put above.
				notificationIntent.putExtras(extras);
			} else {
				notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contentUrl));
			}

            // The builder choice depends on the app's target SDK; checkNewNotificationChannel also
            // checks the device SDK.
            int targetSDK = context.getApplicationInfo().targetSdkVersion;
			
			// icon is the small icon on API 21+, and ic_launcher is the one used below 21. If
			// "icon" names a drawable, both use it. A drawable with the same name plus "_n"
			// overrides the pre-21 icon only. For example, "gift" uses gift on 21+ and gift_n on
			// older devices if it exists.
			int ic_launcher = R.mipmap.ic_launcher;
			int icon = R.mipmap.ic_launcher;
			if (extras.containsKey("icon") && extras.getString("icon") != null) {
				int res = context.getResources().getIdentifier(extras.getString("icon"), "drawable", context.getPackageName());
				if (res != 0) {
					ic_launcher = res;
					icon = res;
				}
				int nres = context.getResources().getIdentifier(extras.getString("icon") + "_n", "drawable", context.getPackageName());
				if (nres != 0)
					ic_launcher = nres;
			}

			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// The request code is the current time masked to its low 28 bits, which keeps it a
			// non-negative int. Notifications built at different milliseconds therefore get
			// separate PendingIntents. FLAG_ONE_SHOT lets each fire only once.
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					(int) (System.currentTimeMillis() & 0xFFFFFFFL), notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder mBuilder = null;

            // If channel setup throws, the message is dropped with no notification, broadcast or
            // analytics event.
            if (targetSDK >= 26) {
                try {
                    checkNewNotificationChannel(mNotificationManager, context);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                mBuilder = new NotificationCompat.Builder(context, channelId);
            } else {
                mBuilder = new NotificationCompat.Builder(context);
            }

			if(Build.VERSION.SDK_INT >= 21) {
				mBuilder.setSmallIcon(icon);
			} else {
				mBuilder.setSmallIcon(ic_launcher);
			}

			mBuilder.setTicker(tickerText);
			mBuilder.setWhen(when);
			// Lights only. The sound branch below replaces these defaults with sound plus lights.
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
			mBuilder.setAutoCancel(true);

            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

			// The accent color is applied unless the resource is pure black.
			if(context.getResources().getColor(R.color.lollipop_notification_color) != Color.parseColor("#000000")){
				mBuilder.setColor(context.getResources().getColor(R.color.lollipop_notification_color));
			}

			if (extras.containsKey("sound")) {
				if (extras.getString("sound") == null || extras.getString("sound").equals("true"))
					mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
				else {
					mBuilder.setSound(
							Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + extras.getString("sound").replace(".wav", "")));
				}
			}

			mBuilder.setContentIntent(contentIntent);

			mBuilder.setContentTitle(contentTitle);
			mBuilder.setContentText(contentText);

			// The large icon is set only on pre-21 devices, decoded from the same drawable as the
			// small icon.
			if (Build.VERSION.SDK_INT < 21) {
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
			}

			// For a grouped message the expanded text shows this text followed by earlier texts of
			// the group, up to 10 lines.
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(storeExpandedNotification(context, contentText, group)));

			// Adds up to two buttons, each only when its buttonN extra exists. iconN is looked up
			// in the app's drawables first, then in the platform's. actionN is carried as
			// "notification_action" on a copy of the content intent.
			for (int i = 1; i <= 2; i++) {
				if (extras.getString("button" + i) != null) {
					int iconres = 0;
					int iconares = 0;
					if (extras.getString("icon" + i) != null) {
						iconres = context.getResources().getIdentifier(extras.getString("icon" + i), "drawable",
								context.getPackageName());
						iconares = context.getResources().getIdentifier(extras.getString("icon" + i), "drawable", "android");
					}
					Intent innerIntent = new Intent(notificationIntent);
					if (extras.getString("action" + i) != null)
						innerIntent.putExtra("notification_action", extras.getString("action" + i));
					// Falls back to the platform drawable; the result is 0 if neither lookup found
					// one.
					int actionIcon = (iconres != 0) ? iconres : iconares;
					CharSequence actionTitle = extras.getString("button" + i);
					// The button index is added to the time-based request code, so each button gets
					// a code that differs from the content intent's code and the other button's code.
					PendingIntent pendingIntent = PendingIntent.getActivity(context,
							(int) ((System.currentTimeMillis() + i) & 0xFFFFFFFL), innerIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

					// Devices below KITKAT_WATCH use the older addAction overload.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
						mBuilder.addAction(actionIcon, actionTitle, pendingIntent);
					} else{
						mBuilder.addAction(new NotificationCompat.Action.Builder(actionIcon, actionTitle, pendingIntent).build());
					}
				}
			}

			Notification notification = mBuilder.build();
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			// "like" messages get a time-based id, so each stays as its own notification. All
			// other messages replace the notification of their group.
			if (extras.containsKey("like"))
				mNotificationManager.notify((int) System.currentTimeMillis(), notification);
			else
				mNotificationManager.notify(group + NOTIFICATION_ID, notification);

			// A "reward" without brush, like or swamp sets gotNotification and broadcasts
			// <package>.REWARDEDPUSH. checkAndResetGotPushNotification later clears that flag.
			// Every other message records its kind and broadcasts <package>.PUSH. Both broadcasts
			// carry the received intent's extras.
			if (extras.containsKey("reward") && !extras.containsKey("brush") && !extras.containsKey("like") && !extras.containsKey("swamp")) {
				storeNotification(context, "gotNotification");

				Intent callback = new Intent(context.getPackageName() + ".REWARDEDPUSH");
				callback.putExtras(intent);
				context.sendBroadcast(callback);
				Logger.debug(TAG, "Sending broadcast %s.REWARDEDPUSH", context.getPackageName());
			} else {

				if (extras.containsKey("brush")) {
					storeNotification(context, "gotBrushNotification");
				} else if (extras.containsKey("like")) {
					storeNotification(context, "gotLikeNotification");
				} else if (extras.containsKey("swamp")) {
					storeNotification(context, "swamp", extras.getString("swamp"));
				}

				Intent callback = new Intent(context.getPackageName() + ".PUSH");
				callback.putExtras(intent);
				context.sendBroadcast(callback);
				Logger.debug(TAG, "Sending broadcast %s.PUSH", context.getPackageName());
			}


			// Reminders log a "notification"/"send" event. Remote messages log
			// "notification-remote"/"show" with pnd, mID, a foreground marker and all extras as
			// JSON.
			BigQueryEvent.Builder bqEvent;
			boolean activeShow = false;
			boolean forceEvent = false;
			if (extras.containsKey("reminder")) {
				bqEvent = new BigQueryEvent.Builder("notification", "send");
				bqEvent.setP1("ordinary");
				bqEvent.setP2(extras.getString("altId"));

				if (!extras.containsKey("reminder")) {
					bqEvent.setP4(1);
				}
			} else {
				bqEvent = new BigQueryEvent.Builder("notification-remote", "show");
				if (extras.containsKey("pnd"))
					bqEvent.setP1(extras.getString("pnd"));
				if (extras.containsKey("mID"))
					bqEvent.setP2(extras.getString("mID"));

				if (Util.isAppInForeground(context)) {
					bqEvent.setP5("app-active");
					activeShow = true;
				}
				
				if (extras.containsKey("fE")) {
					// Boolean.parseBoolean gives true only for "true", ignoring case; any other
					// value gives false.
					forceEvent = Boolean.parseBoolean(extras.getString("fE"));
				}
				
				JsonObject payloadJ = new JsonObject();
				// Each non-null extra is stored as its toString value; null values are left out.
				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					if (value != null) {
						payloadJ.addProperty(key, value.toString());
					}
				}
				bqEvent.setCustomData(payloadJ.toString());
			}

			// P3 records that the message defined at least one button.
			if (extras.containsKey("button1") || extras.containsKey("button2")) {
				bqEvent.setP3(1);
			}

			// Only a remote message shown while the app is in the foreground with fE true goes to
			// EventBus event -902 on the main thread. Every other message, reminders included, is
			// queued through BQEventQueue.
			if (activeShow && forceEvent) {
				final BigQueryEvent.Builder bqEventSend = bqEvent;
				Util.postOnMainThread(new Runnable() {
					@Override
					public void run() {
						EventBus.getInstance().fireEvent(-902, bqEventSend);
					}
				});
			} else {
				BQEventQueue.logEvent(context, bqEvent.build(context));
			}
		}
	}

	private static void storeNotification(Context context, String name) {
		storeNotification(context, name, null);
	}


	/**
	 * Sets the named boolean flag in "prefs". "gotBrushNotification" also stores the current time.
	 * For "swamp" the string put after the boolean on the same key replaces it, so the key ends up
	 * holding the value.
	 */
	private static void storeNotification(Context context, String name, String value) {
		SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(name, true);

        if (name.equals("gotBrushNotification")) {
            editor.putLong("gotBrushNotificationTS", System.currentTimeMillis());
        } else if(name.equals("swamp")) {
			editor.putString(name, value);
		}

        editor.apply();
	}

	/**
	 * With group 0 the text is returned unchanged and nothing is stored. Otherwise the new text
	 * goes in front of the group's stored history, newest first, and the whole string is saved.
	 * The returned copy is cut to 10 lines; for example, stored "b\na" plus new "c" gives
	 * "c\nb\na".
	 */
	private static String storeExpandedNotification(Context context, CharSequence text, int group) {
		String store = "" + text;
		if (group == 0)
			return store;

		SharedPreferences settings = context.getSharedPreferences(EXPANDED_NOTIFICATIONS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String key = "" + group;
		if (settings.contains(key))
			store = text + "\n" + settings.getString(key, "");
		editor.putString(key, store);
		editor.apply();

		// Lines are split on newlines, so a multi-line message counts as several of the 10 lines.
		String[] split = store.split("\n");
		int max = 10;
		if (split.length > max) {
			store = "";
			for (int i = 0; i < max; ++i) {
				store += split[i] + "\n";
			}
			// Removes the newline added after the tenth line.
			store = store.substring(0, store.length() - 1);
		}

		return store;
	}

	/**
	 * Removes the history of every group, so the next grouped message starts fresh.
	 */
	public static void clearExpandedNotifications(Context context) {
		SharedPreferences settings = context.getSharedPreferences(EXPANDED_NOTIFICATIONS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.apply();
	}

	/**
	 * Returns true only when the HTTP status is 200 and the JSON body's responseCode is 204.
	 * Without a UID no request is made. Any exception, including a non-JSON body, gives false, and
	 * the connection is closed in every case.
	 */
	private static boolean sendPushRequest(Context context, String body, RESTClient.RequestType requestType) {
		boolean sent = false;

		if (TextUtils.isEmpty(Util.getUID())) {
			Logger.warning("PushHandler", "UID is null, not sending push subscribe request at the moment");
		} else {
			SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// The base URL comes from the "pnp" entry. If it is missing, the request goes to the
			// query string alone.
			String baseUrl = settings.getString("pnp", "");

			if (FunNetworks.useDevelServer()) {
				baseUrl = FunNetworks.devMarkerReplaceUrl(baseUrl);
			}

			baseUrl = FunNetworks.replaceApps2Maybe(baseUrl, context);

			baseUrl += RESTClient.getCommonQueryParams(context, Signature.getSignatureMagic(SignatureType.PUSH_NOTIFICATION, context), 
					getPackageName(context));

			Logger.debug(TAG, "push request url = %s", baseUrl);

			Map<String, String> headers = new TreeMap<String, String>();
			headers.put("Content-Type", "application/json");

			MyHttpResponse response = null;
			try {
				response = RESTClient.getResponse(baseUrl, body, requestType, FunNetworks.getUserAgent(), new StringBuilder(), null,
						headers);
				InputStream is = response.getResponse();
				JSONObject jsonObjectResponse = new JSONObject(Util.textStreamAsString(is));
				// Stays -1 when the field is absent, so the request counts as failed.
				int responseCodeBody = -1;
				if (jsonObjectResponse.has("responseCode")) {
					responseCodeBody = jsonObjectResponse.getInt("responseCode");
				}
				sent = response.getResponseCode() == 200 && responseCodeBody == 204;
			} catch (Exception e) {
				Logger.error(TAG, "Cannot register/unregister Push on backend", e);
				Logger.error(TAG, "Check signature magic (file 'assets/signature.json')", e);
			} finally {
				if (response != null)
					response.closeConnection();
			}
		}

		return sent;
	}

	/**
	 * Creates a channel only if none exists for the current channelId. An existing channel keeps
	 * the settings it was created with, whatever the current channelSound is.
	 */
	private static void checkNewNotificationChannel(NotificationManager mNotificationManager, Context context) {
		if(Build.VERSION.SDK_INT >= 26 && mNotificationManager.getNotificationChannel(channelId) == null){
			NotificationChannel channel = createNotificationChannel(context);
			mNotificationManager.createNotificationChannel(channel);
		}

	}

	/**
	 * The display name is the id with underscores turned into spaces and the first letter
	 * capitalized, e.g. "daily_bonus" gives "Daily bonus". A known sound gives IMPORTANCE_DEFAULT.
	 * No sound stores "tf_notification" into channelSound and uses IMPORTANCE_LOW, which plays no
	 * sound. Below O this returns null.
	 */
	private static NotificationChannel createNotificationChannel(Context context) {
		String channelName = channelId.replaceAll("_", " ");
		channelName = StringUtils.capitalize(channelName);
		NotificationChannel channel = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			if (channelSound != null){
				channel = new NotificationChannel(channelId, channelName,
						NotificationManager.IMPORTANCE_DEFAULT);
			} else{
				channelSound = "tf_notification";
				channel = new NotificationChannel(channelId, channelName,
						NotificationManager.IMPORTANCE_LOW);
			}
			Uri uri = Uri.parse(
					"android.resource://" + context.getPackageName() + "/raw/" + channelSound.replace(".wav", ""));
			AudioAttributes att = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build();
			channel.setSound(uri, att);
			channel.enableLights(true);
			channel.setLightColor(context.getResources().getColor(R.color.lollipop_notification_color));
			channel.enableVibration(false);
		}
		return channel;
	}

	/**
	 * Takes a snapshot of the current FunNetworks request values and the package override. apply
	 * writes them asynchronously.
	 */
	private static void saveRequestParametersToSharedPreferences(Context context) {
		android.content.SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		prefs.edit().putString(SP_REQUEST_USER_AGENT, FunNetworks.getUserAgent())
				.putString(SP_REQUEST_UID, FunNetworks.getUDID())
				.putString(SP_REQUEST_GRID_URL_PREFIX, FunNetworks.getGridBaseUrlPath())
				.putString(SP_REQUEST_GRID_URL_PLATFORM, FunNetworks.getMarketSpecificPlatformUrlPath())
				.putString(SP_REQUEST_ACCOUNT_ID, FunNetworks.getAccountId())
				.putString(SP_REQUEST_PACKAGE_NAME_OVERRIDE, mPackageNameOverride).apply();
	}

	/**
	 * Restores values only when all four checked values are null; the account id is not part of
	 * the check. Keys that were never saved are restored as empty strings, and the package
	 * override as null.
	 */
	private static void applyRequestParametersFromSharedPreferencesMaybe(Context context) {
		if (FunNetworks.getUserAgent() == null && FunNetworks.getUDID() == null && FunNetworks.getMarketSpecificPlatformUrlPath() == null 
				&& FunNetworks.getGridBaseUrlPath() == null) {
			// If all of these fields are null, the app was most probably killed;
			// restore the saved values from SharedPreferences
			android.content.SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			FunNetworks.setUserAgent(prefs.getString(SP_REQUEST_USER_AGENT, ""));
			FunNetworks.setUID(context, prefs.getString(SP_REQUEST_UID, ""));
			FunNetworks.setMarketSpecificPlatformUrlPath(prefs.getString(SP_REQUEST_GRID_URL_PLATFORM, ""));
			FunNetworks.setGridBaseUrlPath(prefs.getString(SP_REQUEST_GRID_URL_PREFIX, ""));
			FunNetworks.setAccountId(prefs.getString(SP_REQUEST_ACCOUNT_ID, ""));
			mPackageNameOverride = prefs.getString(SP_REQUEST_PACKAGE_NAME_OVERRIDE, null);
		} else {
			Logger.debug(TAG, "App was not killed, not restoring the FunNetworks info");
		}
	}

	/**
	 * Returns false until onRegistered or toggleUserOptedInPushNotifications stores a value.
	 */
	public static boolean isUserOptedInPushNotifications(Context context) {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean(PUSH_NOTIFICATION_SUBSCRIBED_STATUS, false);
	}

	public static void toggleUserOptedInPushNotifications(Context context, boolean optedIn) {
		context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean(PUSH_NOTIFICATION_SUBSCRIBED_STATUS, optedIn).apply();
	}

	public static String getFirebasePushNotificationToken(Context context) {
		// Returns null if no token was ever stored.
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(PUSH_NOTIFICATION_FIREBASE_TOKEN, null);
	}

	public static void setFirebasePushNotificationToken(Context context, String token) {
		context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(PUSH_NOTIFICATION_FIREBASE_TOKEN, token).apply();
	}


	/**
	 * Returns true once after each rewarded push: it reads the gotNotification flag set by
	 * onMessage and clears it.
	 */
	public static boolean checkAndResetGotPushNotification(Context context) {
		boolean reset = false;
		SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		boolean gotNotification = settings.getBoolean("gotNotification", false);
		if (gotNotification) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("gotNotification", false);
			editor.apply();
			reset = true;
		}

		return reset;
	}

}
