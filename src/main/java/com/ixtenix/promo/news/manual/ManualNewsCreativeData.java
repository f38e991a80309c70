/*
 * Adds button image, impression and click URLs and a button effect to the base creative data, and
 * writes them into the JSON object built by the base toJson.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsCreativeData;

import org.json.JSONException;
import org.json.JSONObject;

public class ManualNewsCreativeData extends NewsCreativeData {

    private String buttonImageUrl;
    private String buttonImpressionUrl;
    private String buttonClickUrl;
    private String buttonEffect;

    @Override
    public JSONObject toJson() {
        JSONObject result = super.toJson();
        try {
            // btnImgUrl is put even when null; org.json's put with a null value removes the key
            // instead of storing null.
            result.put("btnImgUrl", buttonImageUrl);
            // The other three keys are written only for non-null values, so absent fields leave no
            // key in the output.
            if (buttonImpressionUrl != null) {
                result.put("gBIU", buttonImpressionUrl);
            }
            if (buttonClickUrl != null) {
                result.put("gBCU", buttonClickUrl);
            }
            if (buttonEffect != null) {
                result.put("bE", buttonEffect);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String toString() {
        // The base toString is appended last inside the brackets.
        return String.format(
                "[ManualNewsCreativeData: ButtonImageUrl=%s, ButtonImpressionUrl=%s, ButtonClickUrl=%s, ButtonEffect=%s, %s]",
                buttonImageUrl, buttonImpressionUrl, buttonClickUrl, buttonEffect, super.toString());
    }

    // Getters & Setters ///////////////////////////////////////////////////////////////////////////

    public String getButtonImageUrl() {
        return buttonImageUrl;
    }

    public void setButtonImageUrl(String buttonImageUrl) {
        this.buttonImageUrl = buttonImageUrl;
    }

    public String getButtonImpressionUrl() {
        return buttonImpressionUrl;
    }

    public void setButtonImpressionUrl(String buttonImpressionUrl) {
        this.buttonImpressionUrl = buttonImpressionUrl;
    }

    public String getButtonClickUrl() {
        return buttonClickUrl;
    }

    public void setButtonClickUrl(String buttonClickUrl) {
        this.buttonClickUrl = buttonClickUrl;
    }

    public String getButtonEffect() {
        return buttonEffect;
    }

    public void setButtonEffect(String buttonEffect) {
        this.buttonEffect = buttonEffect;
    }

}
