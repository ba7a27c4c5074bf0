// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2core.Extras): string key/value data kept with a download.
package com.tonyodev.fetch2core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads only strings here; Fetch's Extras also has typed getters such as getInt and getLong.
 */
public class Extras {

    private final Map<String, String> data;

    public Extras(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getString(String key, String defaultValue) {
        String value = data.get(key);
        return value != null ? value : defaultValue;
    }

    /** A copy the caller may change freely. */
    public Map<String, String> getMap() {
        return new HashMap<>(data);
    }
}
