/*
 * Parses a JSON object whose keys name ad groups into AdConfigGroup instances, storing only groups
 * that end up with at least one entry.
 */
package com.calvoria.ij.ads;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class AdConfigMap {

    Map<String, AdConfigGroup> configGroups = new HashMap<>();

    public AdConfigMap(JSONObject obj) {
        if (null == obj || obj.length() <= 0)
            return;
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String groupName = keys.next();
            // A value that is not an array yields a null array, hence an empty group that the next
            // check drops.
            AdConfigGroup configGroup = new AdConfigGroup(obj.optJSONArray(groupName));
            if (!configGroup.configMap.isEmpty())
                configGroups.put(groupName, configGroup);
        }
    }

    private boolean isEmpty() {
        return configGroups.isEmpty();
    }

    public final AdConfigGroup getGroup(String groupId) {
        return configGroups.get(groupId);
    }

}
