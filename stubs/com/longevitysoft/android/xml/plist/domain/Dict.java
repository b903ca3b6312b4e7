/*
 * Stand-in for the longevitysoft plist domain, which no registry serves: a plist dictionary.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.util.HashMap;
import java.util.Map;

public class Dict extends PListObject {

    private final Map<java.lang.String, PListObject> configMap = new HashMap<java.lang.String, PListObject>();

    public void put(java.lang.String key, PListObject value) {
        configMap.put(key, value);
    }

    public String getConfiguration(java.lang.String key) {
        return (String) configMap.get(key);
    }

    public Array getConfigurationArray(java.lang.String key) {
        return (Array) configMap.get(key);
    }
}
