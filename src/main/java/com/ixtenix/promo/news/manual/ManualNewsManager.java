/*
 * Manages a manually curated news feed: it reads the "pc" then "gC" section of a JSON response
 * into news data, validates it, and wraps it in a context that holds a creative preparer and a
 * button preparer. Two counters, the open count and the last shown creative position, plus the set
 * of button creative ids already shown, are kept in the "prefs" SharedPreferences so that a
 * non-fresh reload restores them. Fresh data removes the two stored counters. Button handlers are
 * prepared on a background thread, and each result is reposted to the main thread before event -26
 * goes out on the EventBus. init sets prefs, which most other methods read, so it has to run
 * first.
 */
package com.ixtenix.promo.news.manual;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.NewsPreparer;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.springframework.util.Assert;

public class ManualNewsManager extends NewsManager {
  private SharedPreferences prefs;
  
  private final String CONTEXT_OPEN_COUNT_PREF_KEY = "ManualNewsManager.Context.OpenCount";
  private final String CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY = "ManualNewsManager.Context.LastNextShownCreative.Position";
  private final String BUTTON_IMPRESSIONS_KEY = "ManualNewsManager.ButtonImpressions";
  /**
   * Ids of button creatives already shown; null until it is loaded on a non-fresh init or the
   * first impression is recorded.
   */
  private Set<String> buttonImpressions;
  
  @Override
  protected void initNewsData(JSONObject dataJ, Date dataTimestamp,
      boolean freshData) {
    Logger.debug(TAG, String.format(
        "Initing news data (timestamp=%s, fresh=%b)...",
        dataTimestamp.toString(), freshData));

    // With non-fresh data and an existing context, the current context and its counters are left
    // exactly as they are.
    if (!freshData && getCurrentNewsContext() != null) {
      Logger.debug(TAG, "News data already inited (no fresh data)");
      
      return;
    }
    
    JSONObject pcDataJ = dataJ.optJSONObject("pc");
    
    NewsData newsData = null;
    if (pcDataJ != null) {
      newsData = parseNewsData(pcDataJ
                .optJSONObject("gC"));
    }

    // no news data in the response
    if (newsData == null) {
      // A missing "pc" or "gC" section gives null here, and the unforced clear keeps the stored
      // counters.
      clear(false); // no force
    } else {
      // The counters are removed before validation, so even fresh data that then fails validation
      // loses them.
      if (freshData) {
        // reset stored context state for fresh data
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(CONTEXT_OPEN_COUNT_PREF_KEY);
        editor.remove(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY);
        editor.apply();
      }
      
      boolean valid = validateNewsData(newsData);

      // if it's NOT valid...
      if (!valid) {
        clear(false); // no force
      } else {
        NewsPreparer newsPreparer = new NewsPreparer();
        newsPreparer.setNewsData(newsData);
        newsPreparer.setEventReporter(getNewsEventReporter());
        newsPreparer.setImageHandlerPool(getImageHandlerPool());
        newsPreparer.setCacheDirPath(getCacheDirPath());
        newsPreparer.init();

        ManualNewsButtonsPreparer buttonsPreparer = new ManualNewsButtonsPreparer();
        buttonsPreparer.setNewsData(newsData);
        buttonsPreparer
            .setEventReporter((ManualNewsEventReporter) getNewsEventReporter());
        buttonsPreparer.setImageHandlerPool(getImageHandlerPool());
        buttonsPreparer.setCacheDirPath(getCacheDirPath());
        buttonsPreparer.init();

        ManualNewsContext newsContext = new ManualNewsContext(newsData,
            newsPreparer, buttonsPreparer);

        if (!freshData) {
          newsContext.setOpenCount(prefs.getInt(
              CONTEXT_OPEN_COUNT_PREF_KEY, 0));
          newsContext.setLastNextShownCreativePosition(prefs.getInt(
              CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY, 0));
          
  				// The stored set is copied because Android does not allow changes to the set
  				// SharedPreferences returns.
  				Set<String> css = prefs.getStringSet(BUTTON_IMPRESSIONS_KEY, new HashSet<String>(5));
          buttonImpressions = new HashSet<String>(css);
        } else {
        	// Only the in-memory set is emptied; the stored set stays until the next
        	// setButtonImpression overwrites it.
        	if (buttonImpressions != null) {
        		buttonImpressions.clear();
        	}
        }

        setCurrentNewsContext(newsContext);
        setNewsReady(getCurrentNewsContext(), false, true);
        
        Logger.debug(TAG, "News data valid: " + newsData);

        prepareNewsCreatives(getCurrentNewsContext());
      }
    }
  }

  @Override
  public void init() {
    Logger.debug(TAG, "Initing...");
    
    this.prefs = getContext().getSharedPreferences("prefs",
        Context.MODE_PRIVATE);
    
    super.init();
    
    Logger.debug(TAG, "Done, cache: " + getCacheDirPath());
  }
  
  @Override
  public void clear(boolean force) {
    // Only a forced clear erases the stored counters; after an unforced one, a later non-fresh
    // load restores them.
    if (force) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove(CONTEXT_OPEN_COUNT_PREF_KEY);
      editor.remove(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY);
      editor.apply();
    }
    
    // Event -26 fires after super.clear, on every call whether forced or not.
    super.clear(force);
    
    // manual news update event
    EventBus.getInstance().fireEvent(-26);
  }
  
  @Override
  public void clearPrefs() {
    super.clearPrefs();
    
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(CONTEXT_OPEN_COUNT_PREF_KEY);
    editor.remove(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY);
    editor.apply();
  }

  @Override
  protected void prepareNewsCreatives(final NewsContext context) {
    super.prepareNewsCreatives(context);
    
    // now prepare Manual buttons...
    Thread ct = new Thread(new Runnable() {
      @Override
      public void run() {
        ManualNewsContext mcontext = (ManualNewsContext) context;

        // Preparation runs on the new thread, and each completion is reposted so that
        // onButtonDone, and any event it fires, run on the main thread.
        mcontext.getButtonsPreparer().startPreparingHandlers(
            new OnButtonPreparer() {
              @Override
              public void onButtonPreparerDone(
                  final ManualNewsButtonHandler handler) {
                Util.postOnMainThread(new Runnable() {
                  @Override
                  public void run() {
                    onButtonDone(context, handler);
                  }
                });
              }
            });
      }
    });
    
    ct.start();
  }
  
  /**
   * Fires -26 only when the handler is done and the context validates; the payload is the handler
   * if news is ready, otherwise null, and nothing fires in other cases.
   */
  protected void onButtonDone(NewsContext context,
      ManualNewsButtonHandler handler) {
    if (handler.isDone()) {
      boolean valid = validateNewsContext(context);
      if (valid) {
        Logger.debug(TAG, "Manual-news button ready to show: " + handler);

        if (isNewsReady()) {
          EventBus.getInstance().fireEvent(
              -26, handler);
        } else { // news not ready
          EventBus.getInstance().fireEvent(
              -26, null);
        }
      }
    }
  }
  
  @Override
  protected void onNewsReady(NewsContext context,
      String appStateDescription) {
    super.onNewsReady(context, appStateDescription);
    
    if (isNewsReady()) {
      // The empty-string payload sets this apart from the handler and null payloads sent by
      // onButtonDone.
      EventBus.getInstance().fireEvent(-26,
          "");
    }
    
  }

  /**
   * Spring's Assert throws IllegalArgumentException for a negative count. A store happens only on
   * a change: setting 3 when the count is already 3 returns false and writes nothing. The key is
   * shared, so the value belongs to whichever context is current.
   */
  public boolean setContextOpenCount(ManualNewsContext context,
      int openCount) {
    boolean changed = false;
    
    Assert.isTrue(openCount >= 0, "openCount must be >= 0");
    
    if (context.getOpenCount() != openCount) {
      context.setOpenCount(openCount);
      prefs.edit().putInt(CONTEXT_OPEN_COUNT_PREF_KEY, openCount).apply();
      
      changed = true;
    }
    
    return changed;
  }
  
  public boolean setContextLastNextShownCreativePosition(
      ManualNewsContext context, int lastNextShownCreativePosition) {
    boolean changed = false;
    
    // Same checks as setContextOpenCount, applied to the position counter.
    Assert.isTrue(lastNextShownCreativePosition >= 0, "lastNextShownCreativePosition must be >= 0");
    
    if (context.getLastNextShownCreativePosition() != lastNextShownCreativePosition) {
      context.setLastNextShownCreativePosition(lastNextShownCreativePosition);
      prefs.edit().putInt(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY,
          lastNextShownCreativePosition).apply();
      
      changed = true;
    }
    
    return changed;
  }

  /**
   * Gives, for example, {"ready":true,"placements":...}, with "placements" added only when the
   * data has a placement policy. Any exception is logged and the object built so far is returned,
   * so "ready" can appear on its own.
   */
  public String getPlacementsReadyStateString() {
    JSONObject ret = new JSONObject();
    
    try {
      ret.put("ready", isNewsReady());
      
      ManualNewsContext mnc = 
          (ManualNewsContext) getCurrentNewsContext();
      if (mnc != null && mnc.getData() != null) {
        ManualNewsData mnd = (ManualNewsData) mnc.getData();
        if (mnd != null && mnd.getPlacementPolicy() != null) {
          ret.put("placements", mnd.getPlacementPolicyJSON());
        }
      }
    } catch (Exception e) {
      Logger.debug(TAG, "Failed to prepare placements string", e);
    }

    return ret.toString();
  }

	/**
	 * Returns true only the first time an id is recorded: for id "a", the first call adds it,
	 * saves the set and returns true, and a second call returns false without writing.
	 */
	public boolean setButtonImpression(ManualNewsButtonHandler handler) {
		boolean result = false;
		
		if (buttonImpressions == null || !buttonImpressions.contains(handler.getCreativeData().getId())) {
			if(buttonImpressions == null) {
				buttonImpressions = new HashSet<String>(5);
			}
			buttonImpressions.add(handler.getCreativeData().getId());
			// store a copy; SharedPreferences must not share the mutable set
			prefs.edit().putStringSet(BUTTON_IMPRESSIONS_KEY, new HashSet<String>(buttonImpressions)).apply();
			
			result = true;
		} 

		return result;
	}
}
