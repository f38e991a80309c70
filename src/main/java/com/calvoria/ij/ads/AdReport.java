/*
 * Serialises an ad report to a JSON string, defaulting the platform to 4, the total type to 0 and
 * the position type to -1 when unset.
 */
package com.calvoria.ij.ads;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdReport {

    public String mediumCode;
    public String serialNo;
    public String packageName;
    public int adPlatform = 4;
    public MediumLogEntry data;
    public int totalType = 0;
    public int positionType = -1;
    public String positionCode;

    @Override
    public final String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("MediumCode", mediumCode);
            json.put("PackageName", packageName);
            json.put("AdPlatform", adPlatform);
            json.put("TotalType", totalType);
            json.put("Serial_no", serialNo);
            json.put("PositionType", positionType);
            json.put("PositionCode", positionCode);
            if (null != data)
                json.put("Data", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

}
