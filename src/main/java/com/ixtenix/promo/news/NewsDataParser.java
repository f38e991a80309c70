package com.ixtenix.promo.news;

import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.promo.news.creative.PromoCreativeData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * News data parser class
 *
 */
public abstract class NewsDataParser {
	private NewsCreativeDataParser creativeDataParser;

	private final List<OnNewsDataParser> callbacks = new ArrayList<OnNewsDataParser>();

    private NewsPrecacheStrategy defaultPrecacheStrategy = NewsPrecacheStrategy.FIRST_THEN_ALL;

	/**
	 * Parse wall data from `dataJ` JSON object.
	 * 
	 * @param dataJ News JSON data.
	 * 
	 * @return Parsed news data, or null if parsing or validation failed.
	 */
	public NewsData parseData(JSONObject dataJ) {
		// parse data
		JSONArray creativesJ = RESTClient.JSONArrayOrJSONObjectToJSONArray(dataJ, "cs");
		// Creatives are parsed outside the try, so errors thrown here reach the caller and skip
		// the error callbacks.
		List<PromoCreativeData> creatives = creativeDataParser.parseCreativeData(creativesJ);
		
		NewsData data = createNewsData();
		// parse other data
		try {
			// Any error in parsing or validation is sent to the callbacks and turns the result
			// into null.
			parseData(data, dataJ, creatives);

			// validate data
			validateData(data);

		} catch (Exception e) {
			callOnNewsParseError(dataJ, e);
			data = null;
		}
		return data;
	}
	
	/**
	 * Parse news data.
	 *
	 * @param data News data.
	 * @param dataJ Json data.
	 * @param creatives List of creative data (promo images, video urls)
	 */
	protected void parseData(NewsData data, JSONObject dataJ, List<PromoCreativeData> creatives) {
		// get data from json request
		int maxConcurrentPrepare = dataJ.optInt("mCP");
		String precacheStrategyS = dataJ.optString("pS");
		// The JSON holds "disabled" flags, so they are inverted; a missing key means enabled.
		boolean isSwipingEnabled = !dataJ.optBoolean("sD");		// slide disabled flag, inverted
		boolean shouldCloseOnClick = !dataJ.optBoolean("cOCD");	// close on click disabled flag, inverted
		boolean landscapeMode = dataJ.optBoolean("lM");			
		boolean videoMode = parseVideoMode(creatives);
		boolean showAdLabel = dataJ.optBoolean("aL", false);
		
		// Missing, zero or negative values fall back to 2, e.g. "mCP": -1 becomes 2.
		if (maxConcurrentPrepare <= 0) {
			maxConcurrentPrepare = 2;
		}
		// An unknown or empty string keeps the default strategy, which is FIRST_THEN_ALL unless
		// changed.
		NewsPrecacheStrategy precacheStrategy = parsePrecacheStrategy(precacheStrategyS, defaultPrecacheStrategy);

		
		// set data to wall data object
		data.setRawData(dataJ);
		data.setMaxConcurrentPrepare(maxConcurrentPrepare);
		data.setPrecacheStrategy(precacheStrategy);
		data.setIsSwipingEnabled(isSwipingEnabled);
		data.setShouldCloseOnClick(shouldCloseOnClick);
		data.setCreatives(creatives);
		data.setLandscapeMode(landscapeMode);
		data.setVideoMode(videoMode);
		data.setShowAdLabel(showAdLabel);
	}

	protected abstract NewsData createNewsData();
	
	/**
	 * Parse precache strategy.
	 *
	 * @param strategyS Json string.
	 * @param defaultStrategy Default precache strategy.
	 * @return Current precache strategy.
	 */
	protected NewsPrecacheStrategy parsePrecacheStrategy(String strategyS, NewsPrecacheStrategy defaultStrategy) {
		if (strategyS != null) {
			switch (strategyS) {
				case "none":
					defaultStrategy = NewsPrecacheStrategy.NONE;
					break;
				case "first":
					defaultStrategy = NewsPrecacheStrategy.FIRST;
					break;
				case "all":
					defaultStrategy = NewsPrecacheStrategy.ALL;
					break;
				case "first-then-all":
					defaultStrategy = NewsPrecacheStrategy.FIRST_THEN_ALL;
					break;
				case "first-then-open":
					defaultStrategy = NewsPrecacheStrategy.FIRST_THEN_OPEN;
					break;
				case "all-on-open":
					defaultStrategy = NewsPrecacheStrategy.ALL_ON_OPEN;
					break;
				default:
					break;
			}
		}
		return defaultStrategy;
	}

	/**
	 * Validate data object, throws IllegalArgumentException if it has no creatives.
	 *
	 * @param data Data object to check.
	 */
	public void validateData(NewsData data) {
		// check valid data
		if (data.getCreatives() == null || data.getCreatives().isEmpty()) {
			throw new IllegalArgumentException("No promo data!");
		}
	}

	/**
	 * Set default precache data strategy.
	 *
	 * @param defaultPrecacheStrategy Strategy to use when none is given.
	 */
	public void setDefaultPrecacheStrategy(NewsPrecacheStrategy defaultPrecacheStrategy) {
		this.defaultPrecacheStrategy = defaultPrecacheStrategy;
	}

	/**
	 * Set onNewsDataParser callback.
	 * @see {@link OnNewsDataParser}
	 *
	 * @param oCallback OnNewsDataParser callback listener.
	 */
	public void addNewsDataParserCallback(OnNewsDataParser oCallback) {
        synchronized (callbacks) {
            callbacks.add(oCallback);
        }
	}

	/**
	 * Remove onNewsDataParser callback.
	 * @see {@link OnNewsDataParser}
	 *
	 * @param oCallback OnNewsDataParser callback listener.
	 */
	public void removeNewsDataParserCallback(OnNewsDataParser oCallback) {
        synchronized (callbacks) {
            callbacks.remove(oCallback);
        }
	}

	/**
	 * Call on failed to parse news data.
	 *
	 * @param dataJ Json data.
	 * @param e Exception class.
	 */
	private void callOnNewsParseError(JSONObject dataJ, Exception e) {
        // The list is copied under the lock so callbacks run without it and may add or remove
        // callbacks while running.
        List<OnNewsDataParser> callbacksCopy = new ArrayList<>();
        synchronized (callbacks) {
            callbacksCopy.addAll(callbacks);
        }
		for (OnNewsDataParser oCallback : callbacksCopy) {
			oCallback.onNewsParseError(dataJ, e);
		}
	}

	/**
	 * Get news creative data parser reference.
	 *
	 * @return news creative data parser reference.
	 */
	public NewsCreativeDataParser getCreativeDataParser() {
		return creativeDataParser;
	}

	/**
	 * Set creative data parser reference.
	 *
	 * @param creativeDataParser News creative data parser reference.
	 */
	public void setCreativeDataParser(NewsCreativeDataParser creativeDataParser) {
		this.creativeDataParser = creativeDataParser;
	}

	/**
	 * Extract JSONArray out of the JSONObject with same key value, if contained within. Returns null if JSONObject does not contain new element or object set is empty.
	 *
	 * @param object Json object.
	 * @param key key value to search.
	 * @return usable string/object.
	 */
	protected JSONArray getJSONArrayFromObject(JSONObject object, String key){
	    JSONArray array = object.optJSONArray(key);
	    if (array == null) {
	        JSONObject objectValue = object.optJSONObject(key);
	        if (objectValue != null) {
                array = new JSONArray();
                array.put(objectValue);
	        }else {
                // A plain string value is wrapped as a one-element array; a missing key gives
                // null.
                String stringValue = object.optString(key, null);
                if (stringValue != null) {
                    array = new JSONArray();
                    array.put(stringValue);
                }
            }
	    }
	    return array;
	}

	/**
	 * Parse video mode from creative data.
	 *
	 * @param creatives List of creative data (video url etc.)
	 * @return True - current wall contains video, False - does not contain video.
	 */
	protected boolean parseVideoMode(List<PromoCreativeData> creatives) {
    	boolean videoMode = false;
    	if (creatives != null && !creatives.isEmpty()) {
    		for (PromoCreativeData data : creatives) {
		    	// Assigns and tests at once: the loop stops at the first creative with a video
		    	// URL.
		    	if ((videoMode = data.getVideoUrl()!=null)) {
					break;
				}
    		}
    	}
		return videoMode;
	}
}
