/*
 * Turns a grid ad provider string of the form "<backendId>:{...json...}" into a payload object,
 * with Jackson annotations mapping the short JSON keys onto fields. getAdProviderGridPayload
 * splits the string at the first ":{", puts back the brace and deserializes the JSON. It returns
 * null when the separator is missing, when parsing fails, or when required details are absent. On
 * success it stores the backend id and the rebuilt JSON on the result. getBEIdentifierFromJson
 * takes only the text before that same separator.
 */
package com.ixtenix.ads.models;

import android.support.annotation.Nullable;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class AdProviderGridPayload {

    /**
     * Extension strings read from the "ext" key of the timeout override; each field stays null
     * when its key is absent.
     */
    public static class Ext {

        @JsonProperty(value = "u")
        public String serverUrl = null;

        @JsonProperty(value = "a")
        @JsonDeserialize(using = PreventDeserializationStringDeserializer.class)
        public String appDomain = null;

        @JsonProperty(value = "iE")
        @JsonDeserialize(using = PreventDeserializationStringDeserializer.class)
        public String impressionExt = null;

        @JsonProperty(value = "rE")
        @JsonDeserialize(using = PreventDeserializationStringDeserializer.class)
        public String requestExt = null;

        @JsonProperty(value = "r")
        @JsonDeserialize(using = PreventDeserializationStringDeserializer.class)
        public String regsExt = null;

    }

    /**
     * Optional per-provider overrides read from the "c" key; fields whose keys are missing keep
     * their initial values, such as -1 for the age limit and 0.0f for the floor price.
     */
    public static class AdRequestTimeout {

        // if these values are missing, default values will be used.
        @JsonProperty("aL")
        public int adProviderAgeLimit = -1;

        /**
         * Has no initializer, so a missing "aRT" key leaves it at 0.
         */
        @JsonProperty("aRT")
        public int adRequestTimeoutSeconds;

        @JsonProperty("cD")
        public String adCoppaDynamic                        = null;

        @JsonProperty("fP")
        public float hBFloorPrice                           = 0.0f;

        @JsonProperty("ext")
        public Ext extension                                = null;

        @JsonProperty("cR")
        public Map<String, List<Integer>> contentRating                     = null;
    }

    private static final String TAG                         = Logger.createTag(AdProviderGridPayload.class);

    /**
     * <p>"p": placementID</p>
     */
    @JsonProperty("p")
    @JsonDeserialize(using = PreventDeserializationStringDeserializer.class)
    public String placement;

    /**
     * <p>"d": data object :</p>
     */
    @JsonProperty("d")
    public AdProviderGridDetails details;

    /**
     * <p>"c": "adRequestTimeout" optional object.
     * <p>"aRT": adRequestTimeout optional
     */
    @JsonProperty("c")
    public AdRequestTimeout adRequestTimeoutOverride;

    // final concatenated custom ad data provider json:
    public String providerPayloadJson;
    /**
     * Both this field and providerPayloadJson are set by getAdProviderGridPayload after
     * deserializing, so that replaces anything read into them from the JSON.
     */
    public String providerBackendId;

    @Nullable
    public static AdProviderGridPayload getAdProviderGridPayload(String gridAdProvider) {
        // With limit 2 only the first ":{" splits the string; later ones stay inside the JSON
        // part. For example, "admob:{\"p\":\"x\"}" gives "admob" and "\"p\":\"x\"}".
        final String[] gridAdProviderParts = gridAdProvider.split(":\\{", 2);

        // Without any ":{" the split yields a single part, which is treated as an unusable
        // payload.
        if (gridAdProviderParts.length != 2) {
            return null;
        }

        String providerBackendId = gridAdProviderParts[0];
        // The split consumed the opening brace, so it is prepended to make the JSON object parse.
        String providerPayloadJson = "{" + gridAdProviderParts[1];

        final AdProviderGridPayload providerPayload;
        try {
            providerPayload = Util.JSONStringToObj(providerPayloadJson, AdProviderGridPayload.class);
        }
        catch (IOException e) {
            Logger.error(TAG, "Invalid ad provider payload for BackendId '%s", providerBackendId, e);
            return null;
        }

        // A payload without details or an integration type is rejected; in debug builds the log
        // carries a fresh Exception so the stack trace shows the caller.
        if (providerPayload.details == null || providerPayload.details.integrationType == null) {

            if (Logger.isDebugEnabled()) {
                Logger.error(TAG, "Missing 'details' json subsection from provider payload", new Exception());
            }

            return null;
        }

        // Integration data must exist and name at least one of sdkId or templateName; otherwise
        // null is returned without logging.
        if (providerPayload.details.integrationData == null || (providerPayload.details.integrationData.sdkId == null && providerPayload.details.integrationData.templateName == null)) {
            return null;
        }

        providerPayload.providerBackendId = providerBackendId;
        providerPayload.providerPayloadJson = providerPayloadJson;

        return providerPayload;
    }

    /**
     * Returns the prefix before the first ":{"; if there is no separator, the whole input comes
     * back unchanged.
     */
    public static String getBEIdentifierFromJson(String gridAdProvider) {

        final String[] gridAdProviderParts = gridAdProvider.split(":\\{", 2);

        return gridAdProviderParts[0];
    }
}
