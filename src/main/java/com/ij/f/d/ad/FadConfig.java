/*
 * Holds the ad SDK settings (app id, debug flag, media code, serial number and package name) in
 * public fields. toString turns them into a JSON string, and FadConfigBuilder.fromJson rebuilds
 * them from such a string. The builder seeds packageName from the Context it is given. Its other
 * setters and build are private, as are the outer class's accessors, so code elsewhere fills
 * instances through the public fields or fromJson.
 */
package com.ij.f.d.ad;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class FadConfig {
    public String appId;
    public boolean debug;
    public String mediaCode;
    public String serialNo;
    public String packageName;

    private FadConfig() {
        super();
    }

    private String getAppId() {
        return this.appId;
    }

    private static String setAppId(FadConfig fadConfig, String appId) {
        fadConfig.appId = appId;
        return appId;
    }

    private static boolean setDebug(FadConfig fadConfig, boolean debug) {
        fadConfig.debug = debug;
        return debug;
    }

    private boolean isDebug() {
        return this.debug;
    }

    private static String setMediaCode(FadConfig fadConfig, String mediaCode) {
        fadConfig.mediaCode = mediaCode;
        return mediaCode;
    }

    private String getMediaCode() {
        return this.mediaCode;
    }

    private static String setSerialNo(FadConfig fadConfig, String serialNo) {
        fadConfig.serialNo = serialNo;
        return serialNo;
    }

    private String getSerialNo() {
        return this.serialNo;
    }

    private static String setPackageName(FadConfig fadConfig, String packageName) {
        fadConfig.packageName = packageName;
        return packageName;
    }

    private String getPackageName() {
        return this.packageName;
    }

    /**
     * Writes the same five keys that fromJson reads, so the string round-trips. Under org.json,
     * putting a null value removes the key, so a null field is left out here and comes back from
     * fromJson as an empty string. A JSONException is printed, and whatever was put so far is
     * returned.
     */
    @Override
    public final String toString() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("appId", this.appId);
            obj.put("debug", this.debug);
            obj.put("mediaCode", this.mediaCode);
            obj.put("serialNo", this.serialNo);
            obj.put("packageName", this.packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

    /**
     * The byte argument is ignored. This public constructor is how code outside the class gets an
     * instance, since the no-argument one is private.
     */
    public FadConfig(byte ignore) {
        this();
    }

    public static final class FadConfigBuilder {
        public String appId;
        public boolean debug;
        public String mediaCode;
        public String serialNo;
        public String packageName;

        /**
         * Only packageName is filled here; the other fields keep their defaults (null and false)
         * until set.
         */
        public FadConfigBuilder(Context context) {
            this.packageName = context.getPackageName();
        }

        private FadConfigBuilder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        private FadConfig build() {
            FadConfig config = new FadConfig((byte)0);
            config.appId = this.appId;
            config.debug = this.debug;
            config.mediaCode = this.mediaCode;
            config.serialNo = this.serialNo;
            config.packageName = this.packageName;
            return config;
        }

        /**
         * Returns null when the text is not a JSON object, after printing the JSONException. Keys
         * that are missing yield an empty string, or false for debug.
         */
        public static FadConfig fromJson(String json) {
            FadConfig fadConfig = null;

            try {
                JSONObject jObj = new JSONObject(json);
                fadConfig = new FadConfig((byte)0);
                fadConfig.appId = jObj.optString("appId");
                fadConfig.debug = jObj.optBoolean("debug");
                fadConfig.mediaCode = jObj.optString("mediaCode");
                fadConfig.serialNo = jObj.optString("serialNo");
                fadConfig.packageName = jObj.optString("packageName");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return fadConfig;
        }

        private FadConfigBuilder appId(String appId) {
            this.appId = appId;
            return this;
        }

        private FadConfigBuilder mediaCode(String mediaCode) {
            this.mediaCode = mediaCode;
            return this;
        }

        private FadConfigBuilder serialNo(String serialNo) {
            this.serialNo = serialNo;
            return this;
        }
    }
}
