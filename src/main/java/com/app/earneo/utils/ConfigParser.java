/*
 * Copies a JSON object's top-level entries into a new string map through optString, turning each
 * value into text; a null object gives an empty map.
 */
package com.app.earneo.utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConfigParser {

    // The project configuration as key -> value.
    public static Map<String, String> getConfig(JSONObject data) {
        Map<String, String> config = new HashMap<>();
        if (data != null) {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                config.put(key, data.optString(key));
            }
        }
        return config;
    }
}
