/*
 * Reads the current JSON value as a tree and returns it as text, whatever its type.
 */
package com.ixtenix.ads.models;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

import java.io.IOException;

/**
 * Keeps any JSON value as its text (a string as itself), for parts that are parsed later.
 */
public class PreventDeserializationStringDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonNode node = parser.readValueAsTree();
        // A JSON string comes back without its quotes; anything else comes back as its JSON text,
        // so {"a":1} yields the string {"a":1} and 5 yields "5".
        return node.isTextual() ? node.getTextValue() : node.toString();
    }
}
