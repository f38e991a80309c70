/*
 * Single-method callback carrying the loaded JSON, its timestamp and whether it is fresh.
 */
package com.ixtenix.promo.news;

import java.util.Date;

import org.json.JSONObject;

/**
 * Grid data loaded by the {@link NewsGridDataProxy}.
 */
public interface OnDataLoad {

    void onDataLoad(JSONObject contentData, Date dataTime, boolean isFreshData);
}
