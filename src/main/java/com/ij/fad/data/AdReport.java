/*
 * Holds the fields of one ad report and renders them as a JSON object string; adPlatform starts at
 * 4 and positionType at -1 until set.
 */
package com.ij.fad.data;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdReport {
    public ReportRecord data;    // 上报的具体数据
    public String mediumCode;
    public String packageName;  // app的包名
    public String positionCode;    // 广告位编码
    public int adPlatform = 4;  // 广告平台
    public int totalType = 0;
    public String serialNo;     // 序列号
    public int positionType = -1;

    @Override
    public final String toString() {
        JSONObject json = new JSONObject();
        // Any String field left null is dropped from the output, because org.json removes a key
        // that is put with a null value.
        try {
            json.put("MediumCode", mediumCode);
            json.put("PackageName", packageName);
            json.put("AdPlatform", adPlatform);
            json.put("TotalType", totalType);
            json.put("Serial_no", serialNo);

            json.put("PositionType", positionType);
            json.put("PositionCode", positionCode);

            // Data goes in as the record's string form, so it appears as an escaped string value
            // rather than a nested object.
            if (data != null) {
                json.put("Data", data.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
