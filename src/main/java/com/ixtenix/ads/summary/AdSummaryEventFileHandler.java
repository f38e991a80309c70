/*
 * Counts ad requests, loads, impressions, clicks and rewards per ad type and provider, and once
 * per session sends a summary event with those counters as JSON to BigQuery. init reads the
 * summary saved by the previous session, keeps it as the one to send, and starts fresh counters.
 * Each event callback first tries the send and then counts the event. saveAdSummaryData writes a
 * summary to a file in the app's files directory for the next session. The counters, the stored
 * summary and the init flag are static and shared by all instances, while tracker, context and the
 * send flag belong to each instance.
 */
package com.ixtenix.ads.summary;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import junit.framework.Assert;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;

public class AdSummaryEventFileHandler implements AdSummaryEventHandler {

  private static final String TAG = Logger.createTag(AdSummaryEventFileHandler.class);
  static final String SUMMARY_EVENT_FILE_NAME = "adSummary.json";
  /**
   * Counters of the current session, shared by all instances; during init this field briefly holds
   * the summary read from the file.
   */
  static AdSummaryData adSummaryData;
  /**
   * Summary read from the file at init, or null when none was stored; while it is non-null it is
   * the one sent, and until the send it is also the one saved.
   */
  private static AdSummaryData preAdSummaryData;
  /**
   * Field visibility ANY lets Jackson read and write the private maps of AdSummaryData without
   * getters or setters.
   */
  private static ObjectMapper mapper = new ObjectMapper()
      .setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);

  private BigQueryTracker mBigQueryTracker;
  private Context mContext;

  // True while no stored ad summary was found on init
  private boolean mFirstRun = true;
  // We should send only one event per session(app startup)
  private boolean alreadySent = false;

  /**
   * Static, so only the first init in the process does any work; a later instance returns early
   * with a null tracker and context, and its sends stop at the null checks.
   */
  private static boolean isInitialized = false;

  @Override
  public void init(BigQueryTracker bigQueryTracker, Context context) {
    if (isInitialized) {
      Logger.warning(TAG, "Already initialized");
      return;
    }
    mBigQueryTracker = bigQueryTracker;
    mContext = context;
    // The file is read only while no counters exist in memory, which on the first init is the case
    // because the static starts out null.
    if (adSummaryData == null) {
      adSummaryData = getAdSummaryDataFromFile(context);
      preAdSummaryData = adSummaryData;
    }
    if (adSummaryData != null) {
      mFirstRun = false;
    }
    // Fresh counters replace the loaded data, so the previous session survives only in
    // preAdSummaryData.
    adSummaryData = new AdSummaryData();
    isInitialized = true;
  }

  @Override
  public void onRequest(O7AdType adType, String adProvider) {
    Assert.assertTrue("'init()' must be called before the call to this method", isInitialized);
    // The send runs before the count, so the event that triggers it is not in the sent summary;
    // for example, with no stored file the first event sends empty maps and only then counts
    // itself.
    sendAdSummary();
    adSummaryData.receivedNewEvent(adType, adProvider, Event.REQUEST);
  }

  @Override
  public void onLoad(O7AdType adType, String adProvider) {
    Assert.assertTrue("'init()' must be called before the call to this method", isInitialized);
    sendAdSummary();
    adSummaryData.receivedNewEvent(adType, adProvider, Event.LOAD);
  }

  @Override
  public void onImpression(O7AdType adType, String adProvider) {
    Assert.assertTrue("'init()' must be called before the call to this method", isInitialized);
    sendAdSummary();
    adSummaryData.receivedNewEvent(adType, adProvider, Event.IMPRESSION);
  }

  @Override
  public void onClick(O7AdType adType, String adProvider) {
    Assert.assertTrue("'init()' must be called before the call to this method", isInitialized);
    sendAdSummary();
    adSummaryData.receivedNewEvent(adType, adProvider, Event.CLICK);
  }

  @Override
  public void onReward(O7AdType adType, String adProvider) {
    Assert.assertTrue("'init()' must be called before the call to this method", isInitialized);
    sendAdSummary();
    adSummaryData.receivedNewEvent(adType, adProvider, Event.REWARD);
  }

  @Override
  public void saveAdSummaryData() {
    // Overwrites the previous file, so only the last saved session survives. Until this session's
    // summary is sent nothing is counted, and the stored one, still unsent, is kept.
    Assert.assertTrue("'init()' must be called before the call to this method", isInitialized);
    // Before the send, with a stored summary, the stored one is written back unchanged; after the
    // send, or when none was stored, the current counters are written.
    AdSummaryData toSave = !alreadySent && preAdSummaryData != null ? preAdSummaryData : adSummaryData;
    try {
      mapper.writeValue(new File(mContext.getFilesDir(), SUMMARY_EVENT_FILE_NAME), toSave);
    } catch (IOException ex) {
      Logger.error(TAG, "Unable to save adSummaryData object to file", ex);
    }
  }

  private void sendAdSummary() {
    if (mBigQueryTracker == null) {
      Logger.warning(TAG, "BigQueryTracker is null. Unable to send event 'ad-summary'");
      return;
    }
    if (mContext == null) {
      Logger.warning(TAG, "Context is null. Unable to send event 'ad-summary'");
      return;
    }
    if (alreadySent) {
      Logger.warning(TAG, "Event already sent for this session. Skipping send send event "
          + "'ad-summary'");
      return;
    }
    // Prefers the previous session's summary and sends the current counters only when none was
    // stored.
    AdSummaryData toSent = adSummaryData;
    if (preAdSummaryData != null) {
      toSent = preAdSummaryData;
    }

    String data = adSummaryDataToJsonString(toSent);

    final String ac = "ad-summary";
    BigQueryEvent.Builder builder = BigQueryEvent.Builder.createBuilder(ac, ac);
    builder.setElapsedTime(GridManager.getGts(mContext));
    builder.setCustomData(data);

    // P3 = 1 marks a send made when no stored summary was found at init.
    if (mFirstRun) {
      builder.setP3(1L);
    }

    mBigQueryTracker.addEvent(builder.build(mContext), true);
    boolean result = mBigQueryTracker.sendEventsToBackend(false, true);
    // Set even when the backend call fails, so no retry happens this session and a later save
    // writes the current counters instead of the stored ones.
    alreadySent = true;
    if (!result) {
      Logger.warning(TAG,
          "Unable to send event 'ad-summary'. Check logs with TAG: 'BigQueryTracker' for "
              + "details");
    }
  }

  /**
   * Returns null when the file is missing or cannot be parsed; after a parse error the 'no stored
   * ad summary' debug line is logged as well.
   */
  AdSummaryData getAdSummaryDataFromFile(Context context) {
    File adSummaryFile = new File(context.getFilesDir(), SUMMARY_EVENT_FILE_NAME);
    if (adSummaryFile.exists()) {
      try {
        return mapper.readValue(adSummaryFile, AdSummaryData.class);
      } catch (IOException ex) {
        Logger.error(TAG, "Unable to get stored ad summary from file '%s'",
            SUMMARY_EVENT_FILE_NAME, ex);
      }
    }
    Logger.debug(TAG, "No stored ad summary from file '%s'", SUMMARY_EVENT_FILE_NAME);
    return null;
  }

  private String adSummaryDataToJsonString(AdSummaryData data) {
    String result = null;
    if (data != null) {
      try {
        result = mapper.writeValueAsString(data);
      } catch (IOException ex) {
        Logger.error(TAG, "Unable to convert adSummaryData object to json string", ex);
      }
    }
    return result;
  }

  /**
   * idx is the position of each event in a provider's counter array, 0 to 4, and the arrays have
   * values().length slots.
   */
  enum Event {
    REQUEST(0), LOAD(1), IMPRESSION(2), CLICK(3), REWARD(4);

    public int idx;

    Event(int i) {
      idx = i;
    }

  }

  /**
   * For each ad type, maps a provider name to its five event counters; these four maps form the
   * JSON object that is saved and sent.
   */
  static class AdSummaryData {

    private HashMap<String, long[]> banner;
    private HashMap<String, long[]> interstitial;
    private HashMap<String, long[]> video;
    private HashMap<String, long[]> nativeAd;

    AdSummaryData() {
      banner = new HashMap<String, long[]>();
      interstitial = new HashMap<String, long[]>();
      video = new HashMap<String, long[]>();
      nativeAd = new HashMap<String, long[]>();
    }

    void receivedNewEvent(O7AdType adType, String adProvider, Event event) {
      Logger.debug(TAG, "%s type: '%s' partner: '%s'", event.name(), adType.name(), adProvider);
      HashMap<String, long[]> map = getMApFromAdType(adType);
      if (map != null) {
        // A provider's array is created zeroed on its first event; e.g. onClick(BANNER, p) for a
        // new provider leaves banner[p] = [0,0,0,1,0].
        if (!map.containsKey(adProvider)) {
          map.put(adProvider, new long[Event.values().length]);
        }
        long[] array = map.get(adProvider);

        synchronized (array) {
          array[event.idx] += 1;
        }
      } else {
        Logger.warning(TAG, "Unknown O7AdType: '%s'", adType.name());
      }
    }

    private HashMap<String, long[]> getMApFromAdType(O7AdType adType) {
      HashMap<String, long[]> map;

      // REWARDED counts go to the map named video; any other ad type yields null, and the event is
      // dropped with a warning.
      switch (adType) {
        case BANNER:
          map = this.banner;
          break;

        case INTERSTITIAL:
          map = this.interstitial;
          break;

        case REWARDED:
          map = this.video;
          break;

        case NATIVE_AD:
          map = this.nativeAd;
          break;

        default:
          map = null;
          break;
      }
      return map;
    }
  }
}
