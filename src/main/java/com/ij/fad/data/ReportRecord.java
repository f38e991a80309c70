/*
 * Holds an error report's fields and serializes them with toString into a JSON object holding the
 * medium code, serial number, description and a log time taken when toString runs.
 */
package com.ij.fad.data;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportRecord {

    public String mediumCode;

    public String serialNo;

    public String description;

    @Override
    public final String toString() {
        JSONObject object = new JSONObject();
        try {

            // org.json's put removes the key when the value is null, so unset fields are left out
            // of the JSON.
            object.put("MediumCode", mediumCode);
            object.put("Serial_no", serialNo);
            // error信息
            object.put("Description", description);
            // Formatted with the device's default locale and time zone as year-month-day and
            // 24-hour time.
            object.put("LogTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));  // 日志时间

        } catch (JSONException e) {
            // On failure the partly filled object is still serialized and returned.
            ThrowableExtension.printStackTrace(e);
        }
        return object.toString();
    }

}
