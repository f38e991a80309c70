/*
 * Serialises a medium log entry to a JSON string, adding a LogTime stamped when toString runs
 * rather than when the fields are set.
 */
package com.calvoria.ij.ads;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediumLogEntry {

    public String mediumCode;
    public String serialNo;
    public String description;

    @Override
    public final String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("MediumCode", mediumCode);
            json.put("Serial_no", serialNo);
            json.put("Description", description);
            // Uses the default time zone and a 24-hour clock; a fresh formatter per call avoids
            // sharing one between threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String logTime = sdf.format(new Date());
            json.put("LogTime", logTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

}
