/*
 * Keeps the single current news context and its ready state, and drives news data from loading
 * through validation and creative preparation. init must run after the setters. It builds the
 * cache path under the app's files directory and registers the reporter on the parsers. It then
 * clears state after an app update, passes any data the grid data proxy already holds to the
 * subclass's initNewsData, and subscribes for later loads. Work started for a context is checked
 * against the current one when it finishes, so results for a replaced context are dropped.
 */
package com.ixtenix.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;
import org.springframework.util.StringUtils;

public abstract class NewsManager implements OnDataLoad {
	protected final String TAG = getClass().getSimpleName();
	/**
	 * Name of the cache subdirectory inside the app's files directory.
	 */
	protected final String cacheDirName = "promocreatives";

	private NewsGridDataProxy newsGridDataProxy;
	private NewsDataParser newsDataParser;
	private NewsEventReporter newsEventReporter;
	private PromoCreativeImageHandlerPool imageHandlerPool;
	/**
	 * Changed only through setNewsReady, which can also fire the ready event.
	 */
	private boolean isNewsReady;
	/**
	 * Callbacks must pass this very object to count as current; null means there is no news.
	 */
	private NewsContext currentNewsContext;
	private String cacheDirPath;
	private Context context;

	public void init() {
		cacheDirPath = createCacheDirPath();

		newsDataParser.addNewsDataParserCallback(newsEventReporter);
		newsDataParser.getCreativeDataParser().addCreativeDataParserCallback(newsEventReporter);

		// The cache is deleted on an app update before any stored data is loaded.
		if (newsGridDataProxy.isAppUpdate()) {
			clear(true);
		}

		if (newsGridDataProxy.getData() != null) {
			initNewsData(newsGridDataProxy.getData(), newsGridDataProxy.getDataTime(), newsGridDataProxy.isFreshData());
		}

		// Registered last, so data already present is initialised once above and later loads
		// arrive through onDataLoad.
		newsGridDataProxy.addOnDataLoadCallback(this);
	}

	public void clear(boolean removeCache) {
		if (removeCache) {
			deleteCacheDir();
		}
		// The context is nulled first, so setNewsReady(null, ...) matches it and a ready state is
		// switched off with an event.
		currentNewsContext = null;
		setNewsReady(currentNewsContext, false, true);
	}

	public void clearPrefs() {
		deleteCacheDir();
	}

	protected String createCacheDirPath() {
		return new File(context.getFilesDir().getPath(), cacheDirName).getPath();
	}

	/**
	 * Recomputes the path rather than reading cacheDirPath, so it does not depend on init having
	 * run; failures are logged, not thrown.
	 */
	protected void deleteCacheDir() {
		try {
			Util.deleteRecursive(createCacheDirPath());
		}
		catch (Exception e) {
			Logger.warning(TAG, "Cannot delete cache: '%s'", createCacheDirPath(), e);
		}
	}

	/**
	 * Returns null and reports missing data when the JSON is null; otherwise the parser's result
	 * is returned as is.
	 */
	protected NewsData parseNewsData(JSONObject data) {
		NewsData newsData = null;
		if (data == null) {
			Logger.info(TAG, "No news data");
			newsEventReporter.onMissingNewsData();
		}
		else {
			newsData = newsDataParser.parseData(data);
		}
		return newsData;
	}

	/**
	 * The check runs only in non-debug builds, and installed creatives are flagged either way.
	 * Example: with three creatives and two installed apps, the count 2 != 3 keeps the data valid.
	 * With all three installed, or with an empty creative list (0 == 0), it is invalid.
	 */
	protected boolean validateNewsData(NewsData newsData) {
		boolean isValid = true;
		if (!AppConfig.DEBUG) {
			int installedAppCount = 0;

			for (int i = 0; i < newsData.getCreatives().size(); i++) {
				NewsCreativeData newsCreative = (NewsCreativeData) newsData.getCreatives().get(i);

				if (StringUtils.hasText(newsCreative.getAdvertisedAppId())
						&& Util.isAppInstalled(context, newsCreative.getAdvertisedAppId())) {
					Logger.debug(TAG, "Advertised app '%s' is already installed ", newsCreative.getAdvertisedAppId());
					newsCreative.setIsAdvertisedAppInstalled(true);
					installedAppCount++;
				}
			}

			if (newsData.getCreatives().size() == installedAppCount) {
				Logger.warning(TAG, "All advertised apps are already installed");
				newsEventReporter.onNoValidCreatives(newsData);
				isValid = false;
			}
		}

		return isValid;
	}

	protected void prepareNewsCreatives(final NewsContext context) {
		Logger.debug(TAG, "Preparing news creatives...");
		newsEventReporter.onPrepareCreativesStart(context.getData());

		// Preparation runs on a worker thread and its completion is posted to the main thread, so
		// onNewsDone and the ready change run there.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				context.getPreparer().startPreparingHandlers(new OnNewsPrepared() {

					@Override
					public void onPreparerDone() {
						Util.postOnMainThread(new Runnable() {

							@Override
							public void run() {
								onNewsDone(context);
							}
						});
					}
				});
			}
		});
		t.start();
	}

	protected void onNewsDone(NewsContext context) {
		// The context may have been replaced while preparing; a stale context is ignored without
		// any event.
		boolean isValidContext = validateNewsContext(context);
		if (isValidContext) {
			if (context.getPreparer().getCreativeHandlers().size() == 0) {
				Logger.debug(TAG, "News not ready to show: no valid creatives: '%s'", context);
				newsEventReporter.onNoValidCreatives(context.getData());
			}
			else {
				Logger.debug(TAG, "News ready to show: '%s'", context);
				onNewsReady(context, null);
			}
		}
	}

	protected void onNewsReady(NewsContext context, String dataEndDate) {
		newsEventReporter.onNewsReady(context.getData(), dataEndDate);

		setNewsReady(context, true, true);
	}

	/**
	 * Returns true only when the state changed. The context must be the very object held as
	 * current, and isReady must differ from the stored value, so repeated calls fire no duplicate
	 * events.
	 */
	public boolean setNewsReady(NewsContext context, boolean isReady, boolean generateEvent) {
		boolean res = false;
		if (context == currentNewsContext && isReady != isNewsReady) {
			isNewsReady = isReady;
			Logger.verbose(TAG, "News set to ready: '%s'", isReady);

			if (generateEvent) {
				EventBus.getInstance().fireEvent(-23, Boolean.valueOf(isReady));
			}

			res = true;
		}

		return res;
	}

	/**
	 * Compares by identity, so an equal but different context object is treated as old.
	 */
	public boolean validateNewsContext(NewsContext context) {
		boolean isValidContext = false;
		if (currentNewsContext == null) {
			Logger.debug(TAG, "Old news context. No current news");
		}
		else if (context != currentNewsContext) {
			Logger.debug(TAG, "Old news context. Another news is on way");
		}
		else {
			isValidContext = true;
		}

		return isValidContext;
	}

	@Override
	public void onDataLoad(JSONObject contentData, Date dataTime, boolean isFreshData) {
		initNewsData(contentData, dataTime, isFreshData);
	}

	/**
	 * Subclass hook, called from init for data already held and from onDataLoad for each later
	 * load.
	 */
	protected abstract void initNewsData(JSONObject contentData, Date dataTime, boolean isFreshData);

	public NewsGridDataProxy getNewsGridDataProxy() {
		return newsGridDataProxy;
	}

	public void setNewsGridDataProxy(NewsGridDataProxy newsGridDataProxy) {
		this.newsGridDataProxy = newsGridDataProxy;
	}

	public void setNewsDataParser(NewsDataParser newsDataParser) {
		this.newsDataParser = newsDataParser;
	}

	public NewsEventReporter getNewsEventReporter() {
		return newsEventReporter;
	}

	public void setNewsEventReporter(NewsEventReporter newsEventReporter) {
		this.newsEventReporter = newsEventReporter;
	}

	public PromoCreativeImageHandlerPool getImageHandlerPool() {
		return imageHandlerPool;
	}

	public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
		this.imageHandlerPool = imageHandlerPool;
	}

	public boolean isNewsReady() {
		return isNewsReady;
	}

	public NewsContext getCurrentNewsContext() {
		return currentNewsContext;
	}

	public void setCurrentNewsContext(NewsContext currentNewsContext) {
		this.currentNewsContext = currentNewsContext;
	}

	public String getCacheDirPath() {
		return cacheDirPath;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
