package com.ixtenix.promo.news;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ixtenix.promo.news.creative.PromoCreativeData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

/**
 * News data class
 *
 */
public class NewsData {

	private JSONObject rawData;

	/*
	 * GENERAL
	 */
	// data
	private int maxConcurrentPrepare;
	private NewsPrecacheStrategy precacheStrategy;
	private boolean isSwipingEnabled;
	private boolean shouldCloseOnClick;
	private boolean landscapeMode;
	private boolean videoMode;
	private boolean showAdLabel;

	// creative data
	private List<PromoCreativeData> creatives;

	public JSONObject toJson() {
		JSONObject j = new JSONObject();
		try {
			// Zero is left out of the JSON; the parser replaces values of 0 or less with 2, so a
			// parsed object always writes the key.
			if (maxConcurrentPrepare != 0) {
				j.put("maxConcPrep", maxConcurrentPrepare);	
			}
			// A null strategy throws a NullPointerException, which the JSONException catch does
			// not cover.
			j.put("preCachStrgy", precacheStrategy.toString());
			j.put("swpEnbld", isSwipingEnabled);
			j.put("xClkEnbld", shouldCloseOnClick);
			j.put("showAdLabel", showAdLabel);
			if (creatives != null) {
				JSONArray jA = new JSONArray();
				for (int i = 0; i < creatives.size(); i++) {
					// Each creative writes its own JSON, so the array holds whatever the subclass
					// adds.
					jA.put(creatives.get(i).toJson());
				}
				j.put("cs", jA);
			}

			j.put("lM", landscapeMode);
			j.put("vM", videoMode);
		} catch (JSONException e) {
			// On a JSON error the partly filled object is still returned.
			ThrowableExtension.printStackTrace(e);
		}
		return j;
	}
	
	@Override
	public String toString() {
		return String.format("[NewsData: MaxConcurrentPrepare=%d, PrecacheStrategy=%s, IsSwipingEnabled=%b, ShouldCloseOnClick=%b, LandscapeMode=%b, VideoMode=%b, Creatives=%s]",
				maxConcurrentPrepare, precacheStrategy, isSwipingEnabled, shouldCloseOnClick, landscapeMode, videoMode, StringUtils.collectionToDelimitedString(creatives, ","));
	}
	
	/**
	 * Set Raw data (JSON format).
	 * @param rawData Raw json data.
	 */
	public void setRawData(JSONObject rawData) {
		this.rawData = rawData;
	}
	
	/**
	 * Get max concurrent prepare value.
	 *
	 * @return Max concurrent prepare value.
	 */
	public int getMaxConcurrentPrepare() {
		return maxConcurrentPrepare;
	}
	
	/**
	 * Set max concurrent prepare value.
	 *
	 * @param maxConcurrentPrepare Value to set.
	 */
	public void setMaxConcurrentPrepare(int maxConcurrentPrepare) {
		this.maxConcurrentPrepare = maxConcurrentPrepare;
	}
	
	/**
	 * Get Precache Strategy.
	 * @see {@link NewsPrecacheStrategy}
	 *
	 * @return Precache Strategy
	 */
	public NewsPrecacheStrategy getPrecacheStrategy() {
		return precacheStrategy;
	}

	/**
	 * Set Precache Strategy.
	 *
	 * @param precacheStrategy Strategy to set.
	 */
	public void setPrecacheStrategy(NewsPrecacheStrategy precacheStrategy) {
		this.precacheStrategy = precacheStrategy;
	}
	
	/**
	 * Check if swiping is enabled.
	 *
	 * @return  True - enabled, False disabled.
	 */
	public boolean isSwipingEnabled() {
		return isSwipingEnabled;
	}
	
	/**
	 * Set if swiping is enabled.
	 *
	 * @param isSwipingEnabled Enabled/Disabled true/false.
	 */
	public void setIsSwipingEnabled(boolean isSwipingEnabled) {
		this.isSwipingEnabled = isSwipingEnabled;
	}

	/**
	 * Check if creative should close onClick event.
	 *
	 * @return  True - should close onClick event, False - should not close onClick event.
	 */
	public boolean isShouldCloseOnClick() {
		return shouldCloseOnClick;
	}
	
	/**
	 * Set if creative should close the promo onClick event.
	 *
	 * @param shouldCloseOnClick  Value to set.
	 */
	public void setShouldCloseOnClick(boolean shouldCloseOnClick) {
		this.shouldCloseOnClick = shouldCloseOnClick;
	}

	/**
	 * Get news creative data.
	 * @see {@link PromoCreativeData}
	 * @return List containing creative data
	 */
	public List<PromoCreativeData> getCreatives() {
		return creatives;
	}

	/**
	 * Set news creative data.
	 * @see {@link PromoCreativeData}
	 * @param creatives List of creative data
	 */
	public void setCreatives(List<PromoCreativeData> creatives) {
		this.creatives = creatives;
	}

	/**
	 * Get landscape news mode.
	 *
	 * @return True - in landscape mode, False - not in landscape mode.
	 */
	public boolean isLandscapeMode() {
		return landscapeMode;
	}

	/**
	 * Set landscape news mode.
	 *
	 * @param landscapeMode True - set landscape mode, False - remove landscape mode
	 */
	public void setLandscapeMode(boolean landscapeMode) {
		this.landscapeMode = landscapeMode;
	}

	/**
	 * Get video news mode.
	 *
	 * @return True - in video mode, False - not in video mode.
	 */
	public boolean isVideoMode() {
		return videoMode;
	}

	/**
	 * Set video news mode.
	 * @param videoMode True - set video mode, False - remove video mode
	 */
	public void setVideoMode(boolean videoMode) {
		this.videoMode = videoMode;
	}

	/**
	 * Get add label on ad state.
	 *
	 * @return True - add label on ad is set, False - add label on ad is not set.
	 */
	public boolean isShowAdLabel() {
		return showAdLabel;
	}

	/**
	 * Set add label on ad.
	 *
	 * @param showAdLabel True - set add label on ad, False - disable add label on ad.
	 */
	public void setShowAdLabel(boolean showAdLabel) {
		this.showAdLabel = showAdLabel;
	}

}
