/*
 * Builds the manual news data model from JSON. The base parser fills the common fields first; then
 * parseData reads a show-policy string under "sP" and a placement-policy array under "pP", maps
 * the known strings to enum values and stores them on the ManualNewsData that createNewsData
 * supplies. Missing or unknown values fall back to defaults instead of failing the parse. A new
 * parser sets ALL_ON_OPEN as its default precache strategy.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsDataParser;
import com.ixtenix.promo.news.NewsPrecacheStrategy;
import com.ixtenix.promo.news.creative.PromoCreativeData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManualNewsDataParser extends NewsDataParser {

    /**
     * This is public and mutable, and it applies whenever "sP" is absent or unrecognised, so
     * changing it affects every later parse.
     */
    public ManualNewsShowPolicy defaultShowPolicy = ManualNewsShowPolicy.ROLL_RIGHT;
    
    public ManualNewsDataParser() {
        super();
        setDefaultPrecacheStrategy(NewsPrecacheStrategy.ALL_ON_OPEN);
    }
    
    @Override
    protected NewsData createNewsData() {
        return new ManualNewsData();
    }

    @Override
    protected void parseData(NewsData data, JSONObject dataJ, List<PromoCreativeData> creatives) {
        super.parseData(data, dataJ, creatives);
        // The cast holds because the base parser passes in the object made by createNewsData.
        ManualNewsData mdata = (ManualNewsData)data;
        // optString returns "" for a missing key. parseShowPolicy treats "" as unrecognised, so
        // the default policy applies.
        String showPolicyS = dataJ.optString("sP");
        JSONArray placementPolicyJ = getJSONArrayFromObject(dataJ, "pP");
        List<ManualNewsPlacementPolicy> placementPolicy = parsePlacementPolicy(placementPolicyJ);
        ManualNewsShowPolicy showPolicy = parseShowPolicy(showPolicyS, defaultShowPolicy);
        mdata.setShowPolicy(showPolicy);
        mdata.setPlacementPolicy(placementPolicy);
    }
    
    /**
     * Matching is exact and case-sensitive. "none" and "roll-right" are the only strings mapped,
     * and anything else, such as null, "" or "Roll-Right", returns defaultPolicy unchanged.
     */
    protected ManualNewsShowPolicy parseShowPolicy(String policyS, ManualNewsShowPolicy defaultPolicy) {
        ManualNewsShowPolicy res = defaultPolicy;
        if(policyS != null) {
            switch(policyS) {
            case "none":
                res = ManualNewsShowPolicy.NONE;
                break;
            case "roll-right":
                res = ManualNewsShowPolicy.ROLL_RIGHT;
                break;
            }
        }
        return res;
    }

    protected List<ManualNewsPlacementPolicy> parsePlacementPolicy(JSONArray placementPolicyJ) {
        // A null array gives a single DEFAULT entry. An empty array gives an empty list, because
        // no fallback is added. Unknown entries are skipped and duplicates are kept in order, so
        // ["pause","x","pause"] gives [PAUSE, PAUSE].
        List<ManualNewsPlacementPolicy> res = new ArrayList<>(1);
        if(placementPolicyJ == null) {
            res.add(ManualNewsPlacementPolicy.DEFAULT);
        } else {
            try {
                for(int i=0; i<placementPolicyJ.length(); i++) {
                    String policyS = placementPolicyJ.optString(i);
                    switch(policyS) {
                    case "default":
                        res.add(ManualNewsPlacementPolicy.DEFAULT);
                        break;
                    case "pause":
                        res.add(ManualNewsPlacementPolicy.PAUSE);
                        break;
                    case "end":
                        res.add(ManualNewsPlacementPolicy.END);
                        break;
                    }
                }
            } catch(Exception e) {
                // After a failure the list keeps the policies parsed before it, so the result can
                // be partial but is never null.
                Logger.debug("ManualNewsDataParser", "Failed to parse placement policy", e);
            }
        }
        return res;
    }
}
