/*
 * Adds a manual news item's show policy and its ordered list of placement policies to the base
 * news data, and writes both into the JSON that the base class builds. Each policy is stored in
 * the JSON as its toString() value, so the output holds plain strings and not nested objects.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualNewsData extends NewsData {

    private ManualNewsShowPolicy showPolicy;
    private List<ManualNewsPlacementPolicy> placementPolicy;
  
    @Override
    public JSONObject toJson() {
        JSONObject j = super.toJson();
        try {
            // This needs a show policy to be set first: a null one throws NullPointerException,
            // and the JSONException handler below does not catch that.
            j.put("shwPlcy", showPolicy.toString());
            j.put("pP", getPlacementPolicyJSON());
        } catch(JSONException e) {
            // On a JSONException the object is still returned, holding the base fields plus any
            // keys put before the failure.
            e.printStackTrace();
        }
        return j;
    }
    
    @Override
    public String toString() {
        // The placement list is printed in its JSON array form, so a null list shows as an empty
        // array.
        return String.format("[ManualNewsData: ShowPolicy=%s, PlacementPolicy=%s, %s]", 
                showPolicy, getPlacementPolicyJSON(), 
                super.toString());
    }
    
    public ManualNewsShowPolicy getShowPolicy() {
        return showPolicy;
    }
    public void setShowPolicy(ManualNewsShowPolicy showPolicy) {
        this.showPolicy = showPolicy;
    }
    public List<ManualNewsPlacementPolicy> getPlacementPolicy() {
        return placementPolicy;
    }
    public void setPlacementPolicy(List<ManualNewsPlacementPolicy> placementPolicy) {
        this.placementPolicy = placementPolicy;
    }

    /**
     * A new array is built on each call from every policy's toString(). A null list gives an empty
     * array, and an exception partway through keeps the entries already added.
     */
    public JSONArray getPlacementPolicyJSON() {
        JSONArray policyJ = new JSONArray();
        if(placementPolicy != null) {
            try {
                for(ManualNewsPlacementPolicy policy: placementPolicy) {
                    policyJ.put(policy.toString());
                }
            } catch(Exception ignored) {}
        }
        return policyJ;
    }
}
