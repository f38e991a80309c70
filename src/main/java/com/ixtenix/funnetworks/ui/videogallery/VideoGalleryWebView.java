/*
 * Shows the video gallery as a web page inside a dialog and reports the session's end with a
 * gallery-exit event and the callback's finish method. openVideoGallery builds and shows the
 * dialog on the main thread and sets shownDialog; the dismiss listener sends the exit event and
 * clears the flag. When the main activity resumes with the dialog no longer showing, onEvent sends
 * the exit event only if the flag is still set, then drops the dialog.
 */
package com.ixtenix.funnetworks.ui.videogallery;

import android.app.Activity;
import android.content.DialogInterface;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.ui.videogallery.webview.VideoGalleryDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;

public class VideoGalleryWebView extends VideoGalleryBase {

	private static final String TAG = VideoGalleryWebView.class.getSimpleName();
	private VideoGalleryDialog videoGalleryDialog;
	private boolean shownDialog = false;

	VideoGalleryWebView(Activity activity, BigQueryTracker bigQueryTracker,
			EventBus eventBus) {
		super(activity, bigQueryTracker, eventBus);
	}

	@Override
	public void onEvent(int nativeId, Object arg) {
		switch (nativeId) {
		case -9:
			break;
		case -1:
			// main activity resumed
			Logger.debug(TAG, "Received event MAIN_ACTIVITY_ON_RESUME");
			// The dismiss listener clears shownDialog, so gallery-exit is not sent twice. The
			// reference is released whenever the dialog is found not showing, so a later open
			// builds a new one.
			if (videoGalleryDialog != null && !videoGalleryDialog.isShowing()) {
				if (shownDialog) {
					Logger.debug(TAG, "Sending '%s' event from onEvent()",
							"gallery-exit");
					sendEvent("gallery-exit");
					shownDialog = false;
				}
				if (videoGalleryDialog != null) {
					videoGalleryDialog.dismiss();
				}
				videoGalleryDialog = null;
			}
			break;
		// Any id other than -9 and -1 throws.
		default:
			throw new IllegalStateException(
					"Unhandled event in VideoGalleryWebView: " + nativeId);
		}
	}

	@Override
	void openVideoGallery(String url, String room,
			final VideoGalleryCallback callback) {
		super.openVideoGallery(url, room, callback);

		// A null url returns before onVideoGalleryStart, so the callback receives neither start
		// nor finish.
		if (url == null) {
			Logger.debug(TAG,
					"Called openVideoGalleryViewWithUrl with null url");
			return;
		}

		// Removes every occurrence of o7internal from the url before loading.
		url = url.replace("o7internal", "");
		final String finalUrl = url;
		
		if (callback != null) {
			callback.onVideoGalleryStart();
		}
		
		Util.postOnMainThread(new Runnable() {

			@Override
			public void run() {
				videoGalleryDialog = new VideoGalleryDialog(
						VideoGalleryWebView.this.mActivity);
				videoGalleryDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								Logger.debug(TAG, "Dialog dismissing");
								
								sendEvent("gallery-exit");
								shownDialog = false;
								
								if (callback != null) {
									callback.onVideoGalleryFinish();
								}
							}
						});
				videoGalleryDialog.loadUrl(finalUrl);
				videoGalleryDialog.show();
				shownDialog = true;
			}
		});
	}

	@Override
	boolean canOpenUrl(String url) {
		int responseCode = -1;
		try {
			MyHttpResponse response = RESTClient.getResponse(url);
			responseCode = response.getResponseCode();
			response.closeConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Blocking request on the calling thread. Only an exact 200 counts as openable; any
		// exception leaves the code at -1, giving false.
		return responseCode == 200;
	}
}
