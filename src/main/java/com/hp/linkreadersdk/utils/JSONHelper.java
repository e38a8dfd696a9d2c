package com.hp.linkreadersdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Null-tolerant JSON reads: a missing key, a JSON null or a null object gives null.
 */
public class JSONHelper {

    /**
     * Any value is returned as text; a nested object or array gives its JSON text.
     */
    public static String getString(JSONObject json, String key) throws JSONException {
        return json != null && json.has(key) && !json.isNull(key) ? json.getString(key) : null;
    }

    public static JSONObject getJSONObject(JSONObject json, String key) throws JSONException {
        return json != null && json.has(key) && !json.isNull(key) ? json.getJSONObject(key) : null;
    }

    /**
     * Nested objects become maps and arrays become lists.
     */
    public static Map<String, Object> JSONToMap(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return JSONToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
