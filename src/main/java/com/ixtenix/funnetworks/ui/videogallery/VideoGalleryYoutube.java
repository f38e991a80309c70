/*
 * Opens the video gallery URL outside the app through ActionUtils and treats the next -9 or -1
 * event as the end of the session. openVideoGallery stores the callback and sets
 * startedYoutubeApp. onEvent then reports finish and gallery-exit once and clears both.
 */
package com.ixtenix.funnetworks.ui.videogallery;

import android.app.Activity;
import android.net.Uri;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;

public class VideoGalleryYoutube extends VideoGalleryBase{
	
	private static final int REQUEST_CODE_EXTERNAL_YOUTUBE = 70;

	private boolean startedYoutubeApp = false;
	
	private VideoGalleryCallback callback;
	
	VideoGalleryYoutube(Activity activity,
			BigQueryTracker bigQueryTracker, EventBus eventBus) {
		super(activity, bigQueryTracker, eventBus);
	}
	
	@Override
	public void onEvent(int id, Object param) {
		switch (id) {
		case -9:
		case -1:
			// The flag limits finish and exit to one report per launch; events arriving when no
			// launch is pending are ignored.
			if (startedYoutubeApp) {
				if (callback != null) {
					callback.onVideoGalleryFinish();
					callback = null;
				}
				
				sendEvent("gallery-exit");
				startedYoutubeApp = false;
			}
			break;
		default:
			throw new IllegalStateException(
					"Unhandled event in AudioManager: " + id);
		}
	}


	@Override
	public void openVideoGallery(final String url, String room,
			final VideoGalleryCallback callback) {
		super.openVideoGallery(url, room, callback);
		
		this.callback = callback;
		
		// callback is used here without a null check, so callers must pass a non-null one.
		callback.onVideoGalleryStart();
		
		startedYoutubeApp = true;
		
		Util.postOnMainThread(new Runnable() {

			@Override
			public void run() {
				ActionUtils.openByUri(mActivity, Uri.parse(url),
						REQUEST_CODE_EXTERNAL_YOUTUBE);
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

		// Blocking request; only a 200 response returns true, and any exception yields false.
		return responseCode == 200;
	}
}
