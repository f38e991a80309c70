package com.ixtenix.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Date;

/**
 * Reports promo app and data events to BigQuery.
 * Events made by this reporter:
 * - promo-unity 	- app-main, app-update, app-scene, app-resume, app-pause
 * - promo-main 	- new-session, data-ok
 * - promo-data 	- data-ts-missing, data-older
 */
public class GridDataEventReporter {

	protected final String TAG = getClass().getSimpleName();
	
	private Context context;

	private BigQueryTracker bigQueryTracker;
		
	protected static final String BQ_EVENT_GID_PROMO_MAIN = "promo-main";
	protected static final String BQ_EVENT_GID_PROMO_UNITY = "promo-unity";
	protected static final String BQ_EVENT_GID_PROMO_DATA = "promo-data";

	/**
	 * Class initialization followed by the Event "app-main".
	 */
	public void init() {
		Logger.debug(TAG, "init");
		onAppInit();
	}

	/**
	 * Get current DataHash Timestamp used for creating a new event snapshot.
	 *
	 * @return  Data timestamp value.
	 */
	protected Long getDataTimestamp() {
		return GridManager.getGts(context);
	}

	/**
	 * Create Promo builder object with group ID and event ID pre set.
	 *
	 * @param event     Event ID.
	 * @param groupID   Event Group ID.
	 * @return          New event builder object ready to be used.
	 */
	protected BigQueryEvent.Builder createPromoBuilder(String event, String groupID) {
		// Group id comes first and event id second here, the reverse of this method's parameter
		// order.
		BigQueryEvent.Builder builder  = new BigQueryEvent.Builder(groupID, event);
		// add elapsed time to all events except when data timestamp is NULL (eg. no data present yet)
		if (getDataTimestamp() != null) {
			builder.setElapsedTime(getDataTimestamp());
		}

		return builder;
	}
	
	/**
	 * Method checks if a particular Group ID has been active based on the received configuration.
	 *
	 * @param groupID   Event Group ID.
	 * @return          True (active), False (inactive)
	 */
	protected boolean areNewsEventsActive(String groupID) {
		// Needs setBigQueryTracker to have been called first, otherwise every event method fails
		// here.
		return this.bigQueryTracker.isGroupActive(groupID);
	}
	
	/**
	 * Event 'app-main' - on App init creation.
	 */
	protected void onAppInit() {
		Logger.debug(TAG, "onAppInit()");

		// if news promo-unity is active
		if (areNewsEventsActive(BQ_EVENT_GID_PROMO_UNITY)) {
			// The context set with setContext is used for build, so it has to be set before any
			// event is sent.
			BigQueryEvent event = createPromoBuilder(
					"app-main",
					BQ_EVENT_GID_PROMO_UNITY
					).build(context);
			bigQueryTracker.addEvent(event, false);
		}
	}

	/**
	 * Event 'app-update' - user downloads and installs an app update.
	 *
	 * @param versionCode   Updated version code string.
	 */
	public void onAppUpdate(String versionCode) {
		Logger.debug(TAG, "onAppUpdate: '%s'", versionCode);

		// if news promo-unity is active
		if (areNewsEventsActive(BQ_EVENT_GID_PROMO_UNITY)) {
			BigQueryEvent event = createPromoBuilder(
					"app-update", 
					BQ_EVENT_GID_PROMO_UNITY
					).setP2(versionCode).build(context);
			bigQueryTracker.addEvent(event, false);
		}
	}

	/**
	 * Event 'app-scene' - first scene has been initialized.
	 */
	public void onFirstSceneInit() {
		Logger.debug(TAG, "onFirstSceneInit()");

		// if news promo-unity is active
		if (areNewsEventsActive(BQ_EVENT_GID_PROMO_UNITY)) {
			BigQueryEvent event = createPromoBuilder(
					"app-scene",
					BQ_EVENT_GID_PROMO_UNITY
					).build(context);
			bigQueryTracker.addEvent(event, false);
		}
	}
	
	/**
	 * Event app-resume - from app pause to resume.
	 */
	public void onAppResume() {
		Logger.debug(TAG, "onAppResume()");

		// if news promo-unity is active
		if (areNewsEventsActive(BQ_EVENT_GID_PROMO_UNITY)) {
			BigQueryEvent event = createPromoBuilder(
					"app-resume",
					BQ_EVENT_GID_PROMO_UNITY
					).build(context);
			bigQueryTracker.addEvent(event, false);
		}
	}

	/**
	 * Event 'app-pause'.
	 *
	 * @param quitting     Is the app quitting.
	 */
	public void onAppPause(boolean quitting) {
		Logger.debug(TAG, "onAppPause()");
		// if news promo-unity is active
		if (areNewsEventsActive(BQ_EVENT_GID_PROMO_UNITY)) {
			BigQueryEvent event = createPromoBuilder(
					"app-pause",
					BQ_EVENT_GID_PROMO_UNITY
					).setP3(quitting?1:0).build(context);
			bigQueryTracker.addEvent(event, false);
		}
	}

	/**
	 * Event 'new-session'.
	 */
	public void onNewSession() {
		Logger.debug(TAG, "onNewSession()");

		// if news promo-main is active
		if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
			BigQueryEvent event = createPromoBuilder(
					"new-session",
					BQ_EVENT_GID_PROMO_MAIN
					).build(context);
			bigQueryTracker.addEvent(event, false);
		}
	}

	/**
	 * Event 'data-ts-missing' - missing data timestamp.
	 */
	public void onMissingDataTimestampError() {
		Logger.warning(TAG, "onMissingDataTimestampError()");

		// if news promo-data is active
		if (areNewsEventsActive(BQ_EVENT_GID_PROMO_DATA)) {
			BigQueryEvent event = createPromoBuilder(
					"data-ts-missing", 
					BQ_EVENT_GID_PROMO_DATA
					).build(context);
			bigQueryTracker.addEvent(event, false);
		}
	}

	/**
	 * Event 'data-older'.
	 *
	 * @param oldDataTS     Old timestamp value send with the event for reference.
	 */
	public void onOlderDataError(Date oldDataTS) {
		Logger.warning(TAG, "OnOlderDataError: '%s'", oldDataTS);
		// if news promo-data is active
		if (areNewsEventsActive(BQ_EVENT_GID_PROMO_DATA)) {
			BigQueryEvent event = createPromoBuilder(
					"data-older",
					BQ_EVENT_GID_PROMO_DATA
					).setP3(oldDataTS.getTime()).build(context);
			bigQueryTracker.addEvent(event, false);
		}
	}

	/**
	 * Event 'data-ok'.
	 *
	 * @param freshData    Is the data fresh.
	 */
	public void onDataOk(boolean freshData) {
		Logger.debug(TAG, "OnDataOk: '%s'", freshData);
		// if news promo-main is active
		if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
			BigQueryEvent event = createPromoBuilder(
					"data-ok",
					BQ_EVENT_GID_PROMO_MAIN
					).setP3(freshData?1:0).build(context);
			bigQueryTracker.addEvent(event, false);
		}
	}

	/**
	 * Sets the bigquery tracker object.
	 *
	 * @param bigQueryTracker   BigQuery tracker.
	 */
	public void setBigQueryTracker(BigQueryTracker bigQueryTracker) {
		this.bigQueryTracker = bigQueryTracker;
	}

	/**
	 * Set current context.
	 *
	 * @param context   Context.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

}
