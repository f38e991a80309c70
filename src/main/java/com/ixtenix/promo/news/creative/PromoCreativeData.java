/*
 * Mutable holder for one creative's identity, timing, links, image URLs and image anchors. A
 * parser fills it field by field through the setters, and toJson writes it back out. toJson uses
 * the same short keys the parser reads, plus "pos" for the position. Subclasses such as
 * NewsCreativeData add the news-specific fields.
 */
package com.ixtenix.promo.news.creative;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One promo creative: its images, video and tracking links. Position is the creative's 1-based
 * place in its news (0: none).
 */
public class PromoCreativeData {

    private String id;
    private int position;
    /**
     * Parsers set the epoch when ts is missing, so toJson then writes 0 instead of leaving the key
     * out.
     */
    private Date timestamp;
    private String impressionUrl;
    private String clickUrl;
    private String actionUrl;
    private String videoUrl;
    private String backgroundImageUrl;
    private String overlayImageUrl;
    /**
     * The parser always sets a default here, so this is null only when no parser has filled the
     * object.
     */
    private PromoCreativeImagePosition backgroundImagePosition;
    private PromoCreativeImagePosition overlayImagePosition;

    /**
     * Builds a new object on each call, and any JSONException is rethrown unchecked. Example:
     * position 2 with a CENTER background gives "pos": 2 and "bIP": "center".
     */
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("id", id);
            // The position is always written, even when it is 0.
            j.put("pos", position);
            if (timestamp != null) {
                // Written as epoch milliseconds, the same form the parser reads back with optLong.
                j.put("ts", timestamp.getTime());
            }
            // With the Android org.json put, a null value removes the key instead of writing JSON
            // null, so parsing the result again restores null.
            j.put("iU", impressionUrl);
            j.put("cU", clickUrl);
            j.put("aU", actionUrl);
            j.put("vU", videoUrl);
            j.put("bIU", backgroundImageUrl);
            j.put("oIU", overlayImageUrl);
            if (backgroundImagePosition != null) {
                // Lower-case names from the enum's toString, which fromString reads back
                // case-insensitively.
                j.put("bIP", backgroundImagePosition.toString());
            }
            if (overlayImagePosition != null) {
                j.put("oIP", overlayImagePosition.toString());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return j;
    }

    @Override
    public String toString() {
        // Shows only identity, timing and media URLs; the tracking links are left out.
        return String.format("[PromoCreativeData: Id=%s, Position=%d, Timestamp=%s, BackgroundImageUrl=%s, OverlayImageUrl=%s, VideoUrl=%s]",
                id, position, timestamp, backgroundImageUrl, overlayImageUrl, videoUrl);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public String getOverlayImageUrl() {
        return overlayImageUrl;
    }

    public void setOverlayImageUrl(String overlayImageUrl) {
        this.overlayImageUrl = overlayImageUrl;
    }

    public PromoCreativeImagePosition getBackgroundImagePosition() {
        return backgroundImagePosition;
    }

    public void setBackgroundImagePosition(PromoCreativeImagePosition backgroundImagePosition) {
        this.backgroundImagePosition = backgroundImagePosition;
    }

    public PromoCreativeImagePosition getOverlayImagePosition() {
        return overlayImagePosition;
    }

    public void setOverlayImagePosition(PromoCreativeImagePosition overlayImagePosition) {
        this.overlayImagePosition = overlayImagePosition;
    }
}
