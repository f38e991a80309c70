/*
 * Turns a JSON array of creatives into a list of creative data objects, and subclasses choose the
 * concrete object through createCreativeData. Each element is parsed on its own: a failure goes to
 * the registered OnCreativeDataParser callbacks and the loop moves on, so one bad creative never
 * ends the list. Callbacks can be added from any thread. They are copied under a lock before each
 * notification, so a callback added during a notification sees only later errors.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.creative.PromoCreativeData;
import com.ixtenix.promo.news.creative.PromoCreativeImagePosition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the creatives ("cs") of a news. A creative that can't be parsed, or has no background
 * image, is reported and left out; a creative whose button has no text keeps no text.
 */
public abstract class NewsCreativeDataParser {

    /**
     * Guarded by its own monitor and read only through copyCallbacks.
     */
    private final List<OnCreativeDataParser> callbacks = new ArrayList<OnCreativeDataParser>();

    /**
     * Returns an empty list for null input, never null.
     */
    public List<PromoCreativeData> parseCreativeData(JSONArray creativesJ) {
        List<PromoCreativeData> creatives = new ArrayList<PromoCreativeData>();
        if (creativesJ == null) {
            return creatives;
        }
        for (int i = 0; i < creativesJ.length(); i++) {
            JSONObject creativeJ = creativesJ.optJSONObject(i);
            try {
                if (creativeJ == null) {
                    throw new JSONException("Creative is not an object: " + creativesJ.opt(i));
                }
                NewsCreativeData data = createCreativeData();
                // The position is the count of creatives already accepted plus one, so skipped
                // elements leave no gaps: [good, bad, good] gives positions 1 and 2.
                data.setPosition(creatives.size() + 1);
                parseCreativeData(data, creativeJ);
                creatives.add(data);
            } catch (Exception e) {
                callOnCreativeParseError(creativeJ, e);
            }
        }
        return creatives;
    }

    protected abstract NewsCreativeData createCreativeData();

    /**
     * Throws only when bIU is missing or blank; every other field falls back to a default.
     */
    protected void parseCreativeData(NewsCreativeData data, JSONObject creativeJ) throws JSONException {
        String backgroundImageUrl = creativeJ.optString("bIU", null);
        if (backgroundImageUrl == null || backgroundImageUrl.trim().isEmpty()) {
            throw new JSONException("No background image url (bIU)");
        }
        // A missing id falls back to the position as text, e.g. the second accepted creative gets
        // "2"; this depends on setPosition having run first.
        data.setId(creativeJ.optString("id", String.valueOf(data.getPosition())));
        // A missing ts gives the epoch date (0 ms), not null.
        data.setTimestamp(new Date(creativeJ.optLong("ts", 0L)));
        data.setImpressionUrl(creativeJ.optString("iU", null));
        data.setClickUrl(creativeJ.optString("cU", null));
        data.setActionUrl(creativeJ.optString("aU", null));
        data.setVideoUrl(creativeJ.optString("vU", null));
        data.setBackgroundImageUrl(backgroundImageUrl);
        data.setOverlayImageUrl(creativeJ.optString("oIU", null));
        // optString without a fallback yields an empty string, which matches no position, so
        // missing values default to CENTER for the background and TOP for the overlay.
        data.setBackgroundImagePosition(PromoCreativeImagePosition.fromString(creativeJ.optString("bIP"), PromoCreativeImagePosition.CENTER));
        data.setOverlayImagePosition(PromoCreativeImagePosition.fromString(creativeJ.optString("oIP"), PromoCreativeImagePosition.TOP));

        // nwsId becomes 0 and cVM false when they are absent.
        data.setNewsId(creativeJ.optInt("nwsId"));
        // A missing or unknown btnTyp becomes LILA through NewsButtonType's default.
        data.setButtonType(NewsButtonType.fromString(creativeJ.optString("btnTyp")));
        data.setAdvertisedAppId(creativeJ.optString("advAppId", null));
        data.setPanoramicView(creativeJ.optBoolean("cVM"));
        // NO_BUTTON creatives never read btnTxt. For the others getString throws when the key is
        // missing; that is reported separately, and the creative stays in the list.
        if (data.getButtonType() != NewsButtonType.NO_BUTTON) {
            try {
                data.setButtonText(creativeJ.getString("btnTxt"));
            } catch (JSONException e) {
                callOnButtonTextParseError(creativeJ, e);
            }
        }
    }

    public void addCreativeDataParserCallback(OnCreativeDataParser callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    /**
     * The snapshot is taken under the lock so that callbacks run outside it.
     */
    private List<OnCreativeDataParser> copyCallbacks() {
        synchronized (callbacks) {
            return new ArrayList<OnCreativeDataParser>(callbacks);
        }
    }

    private void callOnCreativeParseError(JSONObject creativeJ, Exception e) {
        for (OnCreativeDataParser callback : copyCallbacks()) {
            callback.onCreativeParseError(creativeJ, e);
        }
    }

    private void callOnButtonTextParseError(JSONObject creativeJ, Exception e) {
        for (OnCreativeDataParser callback : copyCallbacks()) {
            callback.onButtonTextParseError(creativeJ, e);
        }
    }
}
