/*
 * The factory method supplies ManualNewsCreativeData, and parseCreativeData first fills the base
 * fields and then reads the button fields from the same JSON object.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsCreativeDataParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manual news creatives also carry their news button: image (required), impression and click
 * links, and effect.
 */
public class ManualNewsCreativeDataParser extends NewsCreativeDataParser {

    @Override
    protected NewsCreativeData createCreativeData() {
        return new ManualNewsCreativeData();
    }

    @Override
    protected void parseCreativeData(NewsCreativeData data, JSONObject creativeJ) throws JSONException {
        // The base fields are parsed before the button check, so a failure in the base parse
        // surfaces first.
        super.parseCreativeData(data, creativeJ);
        ManualNewsCreativeData mdata = (ManualNewsCreativeData) data;
        String buttonImageUrl = creativeJ.optString("btnImgUrl", null);
        // A value made only of spaces counts as missing, the same as an absent key, and ends the
        // parse with a JSONException.
        if (buttonImageUrl == null || buttonImageUrl.trim().isEmpty()) {
            throw new JSONException("No button image url (btnImgUrl)");
        }
        mdata.setButtonImageUrl(buttonImageUrl);
        // The impression URL, click URL and effect are optional and stay null when their keys are
        // absent.
        mdata.setButtonImpressionUrl(creativeJ.optString("gBIU", null));
        mdata.setButtonClickUrl(creativeJ.optString("gBCU", null));
        mdata.setButtonEffect(creativeJ.optString("bE", null));
    }
}
