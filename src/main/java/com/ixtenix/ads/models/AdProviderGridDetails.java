/*
 * Jackson 1 data classes for a grid entry's details; each field is filled from the short JSON key
 * on its annotation.
 */
package com.ixtenix.ads.models;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * The "d" part of a grid provider entry: how the provider is integrated and what names it.
 */
public class AdProviderGridDetails {

    public static class IntegrationData {

        /**
         * CommonAdManager uses a registered adapter when sdkId is set and otherwise builds one
         * from providerId and templateName.
         */
        @JsonProperty("sI")
        public String sdkId;

        @JsonProperty("pI")
        public String providerId;

        @JsonProperty("tN")
        public String templateName;
    }

    @JsonProperty("iT")
    public String integrationType;

    @JsonProperty("iD")
    public IntegrationData integrationData;

    /**
     * Kept as raw text: an object here arrives as its JSON string, to be parsed later by whatever
     * reads it.
     */
    @JsonProperty("sP")
    @JsonDeserialize(using = PreventDeserializationStringDeserializer.class)
    public String specialParameters;
}
