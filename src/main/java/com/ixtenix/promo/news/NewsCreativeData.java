package com.ixtenix.promo.news;

import com.ixtenix.promo.news.creative.PromoCreativeData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * News creative data class
 *
 */
public class NewsCreativeData extends PromoCreativeData {

    private int newsId;
    private String buttonText;
    private NewsButtonType buttonType;
    private String advertisedAppId;
    private boolean isAdvertisedAppInstalled;
    private boolean panoramicView;

    @Override
    public JSONObject toJson() {
        // The fields below are added to the JSON produced by the superclass.
        JSONObject j = super.toJson();
        try {
            j.put("nwsId", newsId);
            j.put("btnTxt", buttonText);
            // A null button type throws here, so it has to be set before serializing.
            j.put("btnTyp", buttonType.toString());
            j.put("advAppId", advertisedAppId);
            // The installed key is written only when true, so readers have to treat a missing key
            // as false.
            if (isAdvertisedAppInstalled) {
                j.put("advAppIdInst", isAdvertisedAppInstalled);
            }
            j.put("cVM", panoramicView);
        } catch (JSONException e) {
            // A JSON error is rethrown unchecked instead of returning partial data.
            throw new RuntimeException(e);
        }
        return j;
    }
    
    @Override
    public String toString() {
        return String.format("[NewsCreativeData: NewsId=%d, ButtonText=%s, ButtonType=%s, AdvertisedAppId=%s, IsAdvertisedAppInstalled=%b, PanoramicView=%b, %s]",
                newsId,
                buttonText, buttonType, advertisedAppId, isAdvertisedAppInstalled, panoramicView,
                super.toString());
    }

    /**
     * Set news id.
     * @param newsId News id to set.
     */
    public void setNewsId(int newsId) {
        this.newsId = newsId;
    }

    /**
     * Get the news button text.
     * @return String button text.
     */
    public String getButtonText() {
        return buttonText;
    }

    /**
     * Set the news button text.
     *
     * @param buttonText Button text to set.
     */
    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    /**
     * Get news button type.
     * @see {@link NewsButtonType}
     * @return News button type for current news item.
     */
    public NewsButtonType getButtonType() {
        return buttonType;
    }

    /**
     * Set news button type.
     *
     * @param buttonType Button type to set.
     */
    public void setButtonType(NewsButtonType buttonType) {
        this.buttonType = buttonType;
    }

    /**
     * Get an advertised app id.
     * @return String advertised app id.
     */
    public String getAdvertisedAppId() {
        return advertisedAppId;
    }

    /**
     * Set an advertised app id.
     *
     * @param advertisedAppId Id to set.
     */
    public void setAdvertisedAppId(String advertisedAppId) {
        this.advertisedAppId = advertisedAppId;
    }

    /**
     * Is advertised app installed.
     * @return True if the advertises app installed, false if not.
     */
    public boolean isAdvertisedAppInstalled() {
        return isAdvertisedAppInstalled;
    }

    /**
     * Set if advertised app installed.
     * @param isAdvertisedAppInstalled Boolean value to set.
     */
    public void setIsAdvertisedAppInstalled(boolean isAdvertisedAppInstalled) {
        this.isAdvertisedAppInstalled = isAdvertisedAppInstalled;
    }

    /**
     * Get panoramic view state.
     * @return True if panoramic view on, false for off.
     */
    public boolean isPanoramicView() {
        return panoramicView;
    }

    /**
     * Set if show panoramic view.
     * @param panoramicView Boolean value to set.
     */
    public void setPanoramicView(boolean panoramicView) {
        this.panoramicView = panoramicView;
    }

}
