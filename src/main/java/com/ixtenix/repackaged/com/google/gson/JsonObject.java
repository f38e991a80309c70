package com.ixtenix.repackaged.com.google.gson;

/**
 * The project's JSON object type, kept on gson's (whose JsonObject is final).
 */
public class JsonObject {

    private final com.google.gson.JsonObject mObject = new com.google.gson.JsonObject();

    public void addProperty(String property, String value) {
        mObject.addProperty(property, value);
    }

    @Override
    public String toString() {
        return mObject.toString();
    }
}
