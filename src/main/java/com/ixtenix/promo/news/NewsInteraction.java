/*
 * Handles user actions from the news UI. Each callback checks that the creative handler belongs to
 * the context and that the context is still the manager's current one. It then reports the event
 * through the event reporter and returns whether the context was current. Showing and clicking
 * also send impression or click requests to the backend on background threads, adding a static or
 * video type suffix to the URL. The close-on-pause flag and the bitmask of reported positions are
 * reset by opened and closed, so a new open may report impressions again. The manager and reporter
 * must be set before any callback runs.
 */
package com.ixtenix.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.creative.PromoCreativeData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

public class NewsInteraction {
	protected final String TAG = getClass().getSimpleName();

	private NewsManager newsManager;
	private NewsEventReporter newsEventReporter;
	protected boolean nonClassicEnabled;
	protected String placementId;
	/**
	 * Turned on only by a click, from the context's data, and cleared on open, show and close;
	 * shouldCloseOnPause returns it.
	 */
	private boolean shouldUiCloseOnPause;
	/**
	 * Bitmask of creative positions whose impression has been sent since the last open or close;
	 * bit n stands for position n.
	 */
	private int creativeImpressionCallBits;

	/**
	 * Used for both the connect and the read timeout of backend calls, in milliseconds.
	 */
	private int backendCallTimeoutMs = 30 * 1000;

	public boolean opened(final NewsContext context) {
		Logger.debug(TAG, "News UI opened");

		boolean isValidContext = newsManager.validateNewsContext(context);

		// A fresh open starts with no close-on-pause request and no impressions recorded, so each
		// position may be reported once more.
		shouldUiCloseOnPause = false;
		creativeImpressionCallBits = 0;
		newsEventReporter.onNewsOpen(context, isValidContext);

		// Handler preparation runs on its own thread, so this UI callback returns without waiting
		// for it.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				context.getPreparer().startPreparingHandlersForOpen();
			}
		});
		t.start();

		return isValidContext;
	}

	public boolean textureLoadFailed(final NewsContext context, final NewsCreativeHandler newsCreativeHandler, boolean isOverlayImage) {
		Logger.debug(TAG, "News UI texture loading failed handler: '%s'", newsCreativeHandler);
		// Throws before anything is reported when the handler is not one of the context's
		// handlers, even if the context itself is stale.
		validateNewsCreativeHandler(context, newsCreativeHandler);

		boolean isValidContext = newsManager.validateNewsContext(context);

		newsEventReporter.onCreativeTextureError(context, newsCreativeHandler, isOverlayImage, isValidContext);

		return isValidContext;
	}

	public boolean shown(final NewsContext context, final NewsCreativeHandler newsCreativeHandler) {
		Logger.debug(TAG, "News UI shown handler: '%s'", newsCreativeHandler);
		validateNewsCreativeHandler(context, newsCreativeHandler);

		boolean isValidContext = newsManager.validateNewsContext(context);

		// Default type suffix; the video suffix replaces it below only when a video handler exists
		// and reports ready.
		String type = "&cT=static";

		shouldUiCloseOnPause = false;
		newsEventReporter.onCreativeShow(context, newsCreativeHandler, isValidContext);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				context.getPreparer().startPreparingHandlerForShow(newsCreativeHandler);
			}
		});
		t.start();

		if (newsCreativeHandler.getVideoHandler() != null && newsCreativeHandler.getVideoHandler().isReady()) {
			type = "&cT=video";
		}

		// The impression is attempted even when the context is no longer current; the bitmask
		// limits it to one per position.
		checkAndMakeImpressionToBackend(newsCreativeHandler.getCreativeData(), type);

		return isValidContext;
	}

	public void videoStarted(NewsContext context, NewsCreativeHandler newsCreativeHandler) {
		Logger.debug(TAG, "News video started");

		newsEventReporter.onVideoStarted(context, newsCreativeHandler);
	}

	public void videoCompleted(NewsContext context, int elapsed, NewsCreativeHandler newsCreativeHandler) {
		Logger.debug(TAG, "News video completed: '%d'", elapsed);

		newsEventReporter.onVideoCompleted(context, elapsed, newsCreativeHandler);
	}

	public void videoClicked(NewsContext context, int elapsed, NewsCreativeHandler newsCreativeHandler) {
		Logger.debug(TAG, "News video clicked: '%d'", elapsed);

		newsEventReporter.onVideoClicked(context, elapsed, newsCreativeHandler);
	}

	public void videoClosed(NewsContext context, int elapsed, NewsCreativeHandler newsCreativeHandler) {
		Logger.debug(TAG, "News video closed: '%d'", elapsed);

		newsEventReporter.onVideoClosed(context, elapsed, newsCreativeHandler);
	}

	/**
	 * Returns true only when a request was started. Example: position 2 gives bit 4. With bits at
	 * 0 the test sees 0 != 4, so it sends the URL plus type and sets bits to 4. A second show at
	 * position 2 then sees 4 == 4 and sends nothing. A blank impression URL sends nothing and sets
	 * no bit.
	 */
	protected boolean checkAndMakeImpressionToBackend(PromoCreativeData creativeData, String type) {
		boolean impressionCalled = false;
		if (StringUtils.hasText(creativeData.getImpressionUrl())) {
			// one bit per creative position, so each impression is reported only once until reset
			int creativeImpressionCallBit = (1 << creativeData.getPosition());

			boolean onceCall = ((creativeImpressionCallBits & creativeImpressionCallBit) != creativeImpressionCallBit);
			if (onceCall) {
				makeImpressionToBackend(creativeData.getImpressionUrl() + type);
				creativeImpressionCallBits |= creativeImpressionCallBit;
				impressionCalled = true;
			}
		}

		return impressionCalled;
	}

	protected void makeImpressionToBackend(final String impressionUrl) {
		Logger.debug(TAG, "Making impression to BE with URL: '%s'", impressionUrl);

		callBackend(impressionUrl, "Error in impression response");
	}

	public boolean clicked(final NewsContext newsContext, final NewsCreativeHandler newsCreativeHandler, Context context) {
		Logger.debug(TAG, "News UI was clicked inside from handler: '%s'", newsCreativeHandler);
		validateNewsCreativeHandler(newsContext, newsCreativeHandler);

		boolean isValidContext = newsManager.validateNewsContext(newsContext);

		// The value comes from the context's data, so whether a click closes the UI on the next
		// pause is decided per news.
		shouldUiCloseOnPause = newsContext.getData().isShouldCloseOnClick();
		newsEventReporter.onCreativeClick(newsContext, newsCreativeHandler, isValidContext);

		String type = "&cT=static";

		if (newsCreativeHandler.getVideoHandler() != null && newsCreativeHandler.getVideoHandler().isReady()) {
			type = "&cT=video";
		}

		String clickLink = newsCreativeHandler.getCreativeData().getClickUrl() + type;

		String actionUrl = newsCreativeHandler.getCreativeData().getActionUrl();

		// With an action URL, the click URL is only sent to the backend and the action URL is
		// opened. Without one, the click URL itself is opened and no separate backend call is
		// made.
		if (StringUtils.hasText(actionUrl)) {
			makeClickToBackend(clickLink);
			makeAction(actionUrl, context);
		}
		else {
			makeAction(clickLink, context);
		}

		return isValidContext;
	}

	protected void makeClickToBackend(final String clickUrl) {
		Logger.debug(TAG, "Making click to BE with URL: '%s'", clickUrl);

		callBackend(clickUrl, "Error in click response");
	}

	protected void makeAction(final String actionUrl, Context context) {
		Logger.debug(TAG, "Opening URL: '%s'", actionUrl);

		Util.openURL(actionUrl, context);
	}

	/**
	 * Ignores its argument and returns the flag last set by open, show, click or close.
	 */
	public boolean shouldCloseOnPause(NewsContext newsContext) {
		Logger.debug(TAG, "News UI should close itself on pause: '%s'", shouldUiCloseOnPause);

		return shouldUiCloseOnPause;

	}

	public boolean closed(NewsContext newsContext) {
		Logger.debug(TAG, "News UI close/back button clicked");

		boolean isValidContext = newsManager.validateNewsContext(newsContext);

		// Closing clears the same state as opening, so impressions can be counted again on the
		// next open.
		shouldUiCloseOnPause = false;
		creativeImpressionCallBits = 0;
		newsEventReporter.onNewsClose(newsContext, isValidContext);

		return isValidContext;
	}

	/**
	 * Returns the handler's index in the preparer's list. Spring's Assert throws
	 * IllegalArgumentException when the handler is absent, so the callers stop before reporting.
	 */
	protected int validateNewsCreativeHandler(NewsContext newsContext, NewsCreativeHandler newsCreativeHandler) {
		int index = newsContext.getPreparer().getCreativeHandlers().indexOf(newsCreativeHandler);
		Assert.isTrue(index != -1,
				String.format("Handler %s not found in context %s", newsCreativeHandler, newsContext));
		return index;
	}

	/**
	 * Returns the first handler in the preparer's list without checking readiness; get(0) on an
	 * empty list throws IndexOutOfBoundsException.
	 */
	public NewsCreativeHandler getUpcomingCreativeHandler(NewsContext newsContext) {
		return (NewsCreativeHandler) newsContext.getPreparer().getCreativeHandlers().get(0);
	}

	/**
	 * The request runs on a new thread and the caller gets no result; failures are only logged.
	 * The link passes through adjustBackendLink first.
	 */
	protected void callBackend(final String link, final String failMessage) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection http = null;
				try {
					URL url = new URL(adjustBackendLink(link));
					http = (HttpURLConnection) url.openConnection();
					http.setReadTimeout(backendCallTimeoutMs);
					http.setConnectTimeout(backendCallTimeoutMs);
					http.setRequestProperty("USER-AGENT", "");

					// For codes above 400, the error body is read and logged with failMessage; an
					// empty body logs nothing.
					if (http.getResponseCode() > 400) {
						InputStream errorStream = http.getErrorStream();

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						FileCopyUtils.copy(errorStream, baos);

						String res = new String(baos.toByteArray());
						if (!res.isEmpty()) {
							Logger.warning(TAG, failMessage + ": " + res);
						}
					}
				}
				catch (Exception e) {
					if (http != null) {
						http.disconnect();
					}
					Logger.warning(TAG, failMessage, e);
					return;
				}
				finally {
					if (http != null) {
						http.disconnect();
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Returns the link unchanged; it is protected so subclasses can rewrite backend URLs before
	 * the request is made.
	 */
	protected String adjustBackendLink(String link) {
		return link;
	}

	public NewsManager getNewsManager() {
		return newsManager;
	}

	public void setNewsManager(NewsManager newsManager) {
		this.newsManager = newsManager;
	}

	public NewsEventReporter getNewsEventReporter() {
		return newsEventReporter;
	}

	public void setNewsEventReporter(NewsEventReporter newsEventReporter) {
		this.newsEventReporter = newsEventReporter;
	}

	public boolean isNonClassicEnabled() {
		return nonClassicEnabled;
	}

	public void setNonClassicEnabled(boolean nonClassicEnabled) {
		this.nonClassicEnabled = nonClassicEnabled;
	}

	public String getPlacementId() {
		return placementId;
	}

	public void setPlacementId(String placementId) {
		this.placementId = placementId;
	}

	/**
	 * Logs every handler of the manager's current context, or a single warning when there is no
	 * context or no handler.
	 */
	public void dumpAllStatus() {
		NewsContext currentNewsContext = newsManager.getCurrentNewsContext();
		if (currentNewsContext == null) {
			Logger.warning(TAG, "No context");
			return;
		}
		List<NewsCreativeHandler> creativeHandlers = currentNewsContext.getPreparer().getCreativeHandlers();
		if (creativeHandlers == null || creativeHandlers.isEmpty()) {
			Logger.warning(TAG, "No handlers");
			return;
		}

		for (NewsCreativeHandler handler : creativeHandlers) {
			dumpCreativeHandlerStatus(handler);
		}
	}

	public void dumpCreativeHandlerStatus(NewsCreativeHandler handler) {
		Logger.info(TAG, "Checking creative handler: '%s'", handler);

		NewsCreativeData newsCreativeData = handler.getNewsCreativeData();
		Logger.info(TAG, "* Data: '%s'", newsCreativeData);
		Logger.info(TAG, "* Button: '%s' text: '%s'", newsCreativeData.getButtonType(), newsCreativeData.getButtonText());
		// Image details are logged only for handlers reporting ready; preparing and failed
		// handlers get a one-line warning instead.
		if (handler.isReady()) {
			Logger.info(TAG, "** Ready");
			Logger.info(TAG, "** Background Image: '%s'", newsCreativeData.getBackgroundImagePosition());
			Logger.info(TAG, "*** Url: '%s'", newsCreativeData.getBackgroundImageUrl());
			// Sizes use integer division, so 1500 bytes of image data is shown as 1 kB.
			Logger.info(TAG, "*** Cache: '%d' kB '%s'", handler.getBackgroundImageData().length / 1024, handler.getBackgroundImageHandler().getCache().getFilePath());

			if (handler.shouldUseOverlayImage()) {
				Logger.info(TAG, "** Overlay Image: '%s'", newsCreativeData.getOverlayImagePosition());
				Logger.info(TAG, "*** Url: '%s'", newsCreativeData.getOverlayImageUrl());
				Logger.info(TAG, "*** Cache: '%d' kB '%s'", handler.getOverlayImageData().length / 1024, handler.getOverlayImageHandler().getCache().getFilePath());
			}
		}
		else if (handler.isPreparing()) {
			Logger.warning(TAG, "** Preparing...");
		}
		else {
			Logger.warning(TAG, "** Not prepared / Error");
		}
	}
}
