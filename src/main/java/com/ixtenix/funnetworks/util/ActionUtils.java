/*
 * Opens a URI from an activity and sends messages or email through intents. openByUri shows a
 * transparent, non-cancelable spinner dialog and posts the real work to QueueDispatcher. That task
 * first looks for an o7msg, o7wardrobe or o7talkingapp link in the redirectUrl query parameter. It
 * then follows HTTP redirects for hosts in FunNetworks.getHplList and checks the final URI for the
 * same schemes. If no special scheme is found, it launches an ACTION_VIEW intent. Every path in
 * the posted task dismisses the dialog before it returns.
 */
package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.widget.ProgressBar;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ixtenix.funnetworks.FunNetworks;
import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;

import java.io.File;
import java.util.ArrayList;

public class ActionUtils {

	private static final String TAG = ActionUtils.class.getName();

	public static ActionOpenType openByUri(final Activity activity, final Uri uri) {
		// A negative request code makes startActivityForResult act like a plain start, so no
		// result comes back to the activity.
		return openByUri(activity, uri, -1);
	}

	/**
	 * Passes no intent callback and no chooser title.
	 */
	public static ActionOpenType openByUri(Activity activity, Uri uri, int requestCode) {
		return openByUri(activity, uri, null, null, requestCode);
	}

	/**
	 * Always returns NORMAL at once, because the scheme checks and the launch run later in the
	 * posted task. The returned value never reflects what was actually opened.
	 */
	public static ActionOpenType openByUri(final Activity activity, final Uri uri, final IntentCallback intentCallback, final String chooserTitle, final int requestCode) {
		final Dialog progress = new ImmersiveDialog(activity);
		progress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setContentView(progressBar);
		progress.setCancelable(false);
		progress.setOwnerActivity(activity);
		try {
			// Showing can throw, for example when the activity is already finishing; the work is
			// still posted either way.
			progress.show();
		} catch (Exception e) {} // Ignore failing to show dialog

		QueueDispatcher.getInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					// check the redirectUrl query parameter for o7 schemes
					ActionOpenType newsOrAdOpenType = openNewsOrAddByRedirectUri(activity, uri, chooserTitle, requestCode);
					if (newsOrAdOpenType != ActionOpenType.NORMAL) {
						try {
							progress.dismiss();
						} catch (Exception e) {}
						return;
					}

					// resolve O7 redirects, then check the result for o7 schemes
					Uri interAppUri = handleInternally(uri, 0, activity);
					ActionOpenType hiddenMessageOpenType = openRedirectUri(activity, interAppUri, chooserTitle, requestCode);
					if (hiddenMessageOpenType != ActionOpenType.NORMAL) {
						try {
							progress.dismiss();
						} catch (Exception e) {}
						return;
					}

					try {
						progress.dismiss();
					} catch (Exception e) {}
					Intent intent = new Intent(Intent.ACTION_VIEW, interAppUri);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					if (intentCallback != null) intentCallback.setProperties(intent);
					try {
						// With no callback and requestCode -1, this starts the default viewer. If
						// no activity matches, the fallback opens a chooser with the given title.
						activity.startActivityForResult(intent, requestCode);
					} catch (Exception e) {
						activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), requestCode);
					}
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
					try {
						progress.dismiss();
					} catch (Exception e2) {}
				}
			}
		});

		return ActionOpenType.NORMAL;
	}

	private static Uri handleInternally(Uri uri, int chainCount, Context context) {
		String[] hplList = FunNetworks.getHplList(context).split(",");
		for (String hpl : hplList) {
			if (uri.getHost() != null && hpl.contains(uri.getHost())) {
				// A URI that contains o7noredirectinapp anywhere, or one reached after five hops,
				// is returned unresolved.
				if (
					!uri.toString().contains("o7noredirectinapp")
					&&
					chainCount < 5
				) {
					try {
						// find internal host & o7noredirectinapp link and set new uri
						// to be processed in next step
						Logger.debug(TAG, "Calling O7 redirect #%d: %s", chainCount, uri);

						MyHttpResponse response = RESTClient.getResponse(uri.toString(), false);
						String location = response.getHeaderLocation();
						// Only the Location header is needed, so the connection is closed before
						// any body is read.
						response.closeConnection();

						// With no Location, the loop goes on to the remaining entries; another
						// match sends the same request again.
						if (location != null) {
							Uri interAppUri = Uri.parse(location);

							Logger.debug(TAG, "Got O7 redirect location: %s", interAppUri);

							uri = handleInternally(interAppUri, chainCount + 1, context);

							return uri;
						}
					} catch (Exception e) {
						Logger.warning(TAG, "Exception while resolving uri %s", uri, e);

						// A network failure ends the chain with the last URI that was resolved.
						return uri;
					}
				}
			}
		}

		Logger.debug(TAG, "Not a O7 redirect or limit reached: %s", uri);

		return uri;
	}

	private static ActionOpenType openNewsOrAddByRedirectUri(Activity activity, Uri uri, final String chooserTitle, final int requestCode) {
		ActionOpenType openType = ActionOpenType.NORMAL;
		String redirectUrl = uri.getQueryParameter("redirectUrl");

		if (redirectUrl != null) {
			Uri redirectUri = Uri.parse(redirectUrl);
			openType = openRedirectUri(activity, redirectUri, chooserTitle, requestCode);
		}

		return openType;
	}

	/**
	 * Returns NORMAL for a null scheme or any other scheme. The caller treats NORMAL as "not
	 * handled" and goes on.
	 */
	private static ActionOpenType openRedirectUri(Activity activity, Uri redirectUri, final String chooserTitle, final int requestCode) {
		final String o7Url;
		ActionOpenType openType = ActionOpenType.NORMAL;

		String scheme = redirectUri.getScheme();
		if (scheme == null || !(scheme.equals("o7msg") || scheme.equals("o7wardrobe") || scheme.equals("o7talkingapp"))) {
			return openType;
		}

		o7Url = redirectUri.toString();

		openType = ActionOpenType.NORMAL;

		if (scheme.equals("o7msg")) {
			String msg = o7Url.replaceFirst(scheme + "://", "");
			String text = Uri.decode(msg);
			sendViaTextMessage(activity, text, chooserTitle, requestCode);
			openType = ActionOpenType.O7MSG;
		} else if (scheme.equals("o7wardrobe")) {
			// The caller runs inside the QueueDispatcher task, so the FunNetworks link handlers
			// are handed to the UI thread. sendViaTextMessage above is instead called directly
			// from the task.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FunNetworks.openItemThroughLink(o7Url);
				}
			});
			openType = ActionOpenType.O7WARDROBE;
		} else if (scheme.equals("o7talkingapp")) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FunNetworks.openTalkingAppLink(o7Url);
				}
			});
			openType = ActionOpenType.O7TALKINGAPP;
		}

		return openType;
	}

	public static void sendViaEmail(Activity activity, String toEmail, String subject, String body, int requestCode) {
		// Subject and body are percent-encoded (a space becomes %20), but toEmail is inserted as
		// given.
		Uri uri = Uri.parse("mailto:" + toEmail + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Attaches each existing file through the app's FileProvider authority as a content URI. Paths
	 * that don't exist are logged and skipped. EXTRA_STREAM is set even when the list is empty or
	 * fileAttachments is null.
	 */
	public static void sendEmailWithFileAttachments(Activity activity, String toEmail, String subject, String body, String[] fileAttachments, int requestCode) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{toEmail});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		ArrayList<Uri> uris = new ArrayList<>();
		if (fileAttachments!=null && fileAttachments.length>0) {
			for (String fileAttachment : fileAttachments) {
				File fileIn = new File(fileAttachment);
				if (fileIn.exists()) {
					String provider = FunnetworkFileProvider.getFileProviderAuth(activity);
					Uri u = FileProvider.getUriForFile(activity, provider, fileIn);
					uris.add(u);
				} else {
					Logger.debug(TAG, "#Logs: No file found: %s", fileAttachment);
				}
			}
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		emailIntent.setType("text/html");
		activity.startActivityForResult(emailIntent, requestCode);
	}

	public static void sendViaTextMessage(Activity activity, String text, String chooserTitle, int requestCode) {
		// This MIME type directs the send to SMS/MMS apps; a video message instead uses the
		// caller's video MIME type.
		sendViaMessage(activity, text, null, "vnd.android-dir/mms-sms", chooserTitle, requestCode);
	}

	public static void sendViaVideoMessage(Activity activity, String text, Uri videoUri, String videoMimeType, String chooserTitle, int requestCode) {
		sendViaMessage(activity, text, videoUri, videoMimeType, chooserTitle, requestCode);
	}

	private static void sendViaMessage(Activity activity, String body, Uri videoUri, String videoMimeType, String chooserTitle, int requestCode) {
		// A null body throws NullPointerException before any intent is built.
		Preconditions.checkNotNull(body);

		try {
			// try with default sms app set
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Intent intent = new Intent(Intent.ACTION_SEND);

				// On KitKat and later, the intent is tied to the default SMS app when one is set.
				// Both sms_body and EXTRA_TEXT carry the body, so SMS apps and generic share
				// targets both get it.
				String defaultApplication = Telephony.Sms.getDefaultSmsPackage(activity);
				if (defaultApplication != null) {
					intent.setPackage(defaultApplication);
				}

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.setType(videoMimeType);
				intent.putExtra("sms_body", body);
				intent.putExtra(Intent.EXTRA_TEXT, body);
				if (videoUri != null) {
					intent.putExtra(Intent.EXTRA_STREAM, videoUri);
				}

				Logger.debug(TAG, "Sending message with default sms app");
				activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), requestCode);
				return;
			}
		} catch (Exception e) {
			// ignore error, try generic
		}

		// generic fallback with chooser
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setType(videoMimeType);
		intent.putExtra("sms_body", body);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (videoUri != null) {
			intent.putExtra(Intent.EXTRA_STREAM, videoUri);
		}
		Logger.debug(TAG, "Sending message at generic try with chooser");
		activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), requestCode);
	}
}
