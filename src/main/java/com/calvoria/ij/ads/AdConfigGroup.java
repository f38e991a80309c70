/*
 * Builds one group's ad entries from a JSON array, keeping those with a position code and a
 * platform other than -1, each stored both in an array-ordered list and in a map keyed by
 * platform.
 */
package com.calvoria.ij.ads;

import com.calvoria.ij.h.util.TsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public final class AdConfigGroup {

    LinkedHashMap<Integer, AdConfig> configMap = new LinkedHashMap<>();
    private List<AdConfig> configList = new ArrayList<>();

    public AdConfigGroup(JSONArray array) {
        if (null == array || array.length() <= 0)
            return;
        for (int i = 0; i < array.length(); i++) {
            AdConfig config = new AdConfig(array.optJSONObject(i));
            if (!TsUtil.isEmpty(config.positionCode) && -1 != config.adPlatform) {
                // A repeated platform replaces the map value but keeps its first slot: for
                // platforms 2, 3, 2 the map is ordered 2, 3 with 2 mapping to the third entry,
                // while the list keeps all three.
                configMap.put(config.adPlatform, config);
                configList.add(config);
            }
        }
    }

    private AdConfig getFirstConfig() {
        if (!configMap.isEmpty()) {
            Set<Map.Entry<Integer, AdConfig>> entrySetMap = configMap.entrySet();
            Iterator<Map.Entry<Integer, AdConfig>> it = entrySetMap.iterator();
            Map.Entry<Integer, AdConfig> next = it.next();
            return next.getValue();
        }
        return null;
    }

    private AdConfig getConfigForPlatform(int platform) {
        return configMap.get(platform);
    }

    private boolean isEmpty() {
        return configMap.isEmpty();
    }

    /**
     * Indexes the list, so duplicate platforms each take their own position.
     */
    public final AdConfig getConfigAt(int position) {
        if (!configMap.isEmpty() && position >= 0 && position < configList.size())
            return configList.get(position);
        return null;
    }

}
