/*
 * Holds one ad placement entry parsed from a JSON object, copying each known key into a field and
 * falling back to a default when the key is absent or not convertible. AdConfigGroup reads the
 * package-visible adPlatform and positionCode to decide whether an entry is kept, and keys its map
 * by adPlatform.
 */
package com.calvoria.ij.ads;

import org.json.JSONObject;

public final class AdConfig {

    int adPlatform;
    public String appId;
    public int direction = 1;

    private String id;
    private int isLoad = 1;
    public int isShowClose = 0;
    private String mediumCode;
    private String mediumName;
    int orderIndex;
    private int positionType = -1;
    public String positionCode;
    private String positionId;
    private String positionName;
    int proportion = 0;
    private int refreshTime = 30;

    /**
     * A null object returns early, so fields keep their initializers: adPlatform, orderIndex and
     * proportion stay 0, direction and isLoad stay 1, positionType stays -1, refreshTime stays 30,
     * and every string field except none stays null.
     */
    public AdConfig(JSONObject configObj) {
        if (null == configObj)
            return;
        // A missing key gives -1 here, unlike the 0 left by a null object; AdConfigGroup drops
        // entries whose platform is -1.
        adPlatform = configObj.optInt("AdPlatform", -1);
        appId = configObj.optString("AppID", "");
        direction = configObj.optInt("Direction", 1);
        id = configObj.optString("Id", "");
        isLoad = configObj.optInt("IsLoad", 1);
        isShowClose = configObj.optInt("IsShowClose", 0);
        mediumCode = configObj.optString("MediumCode", "");
        mediumName = configObj.optString("MediumName", "");
        // Defaults to 1 when parsed, but stays 0 if the constructor returned early.
        orderIndex = configObj.optInt("OrderIndex", 1);
        positionType = configObj.optInt("PositionType", -1);
        positionCode = configObj.optString("PositionCode", "");
        positionId = configObj.optString("PositionID", "");
        positionName = configObj.optString("PositionName", "");
        proportion = configObj.optInt("Proportion", 0);
        refreshTime = configObj.optInt("RefreshTime", 30);
    }

    private int getAdPlatform() {
        return adPlatform;
    }

    private String getAppId() {
        return appId;
    }

    private int getDirection() {
        return direction;
    }

    private String getId() {
        return id;
    }

    private int getIsLoad() {
        return isLoad;
    }

    private int getIsShowClose() {
        return isShowClose;
    }

    private String getMediumCode() {
        return mediumCode;
    }

    private String getMediumName() {
        return mediumName;
    }

    private int getOrderIndex() {
        return orderIndex;
    }

    private int getPositionType() {
        return positionType;
    }

    private String getPositionCode() {
        return positionCode;
    }

    private String getPositionId() {
        return positionId;
    }

    private String getPositionName() {
        return positionName;
    }

    private int getProportion() {
        return proportion;
    }

    private int getRefreshTime() {
        return refreshTime;
    }

}
