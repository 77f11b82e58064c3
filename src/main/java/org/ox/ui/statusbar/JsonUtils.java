/*
 * Converts between org.json objects and plain Java maps and lists. toJsonObject accepts several
 * input forms and returns null instead of throwing. toMap walks the keys and recursively unwraps
 * nested values through unwrap, and parseMap chains the two.
 */
package org.ox.ui.statusbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 转换工具
 */
public class JsonUtils {

    /**
     * JSONObject、Map 或 JSON 文本转为 JSONObject；无法转换时返回 null
     */
    public static JSONObject toJsonObject(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        // Checked before the null and text cases so a Map is wrapped directly, not parsed from its
        // toString.
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        // Null, blank text and text that isn't a JSON object all give null; for example, "[1,2]"
        // fails to parse as an object.
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * JSONObject 转为 Map，嵌套的对象和数组一并转换，JSON null 转为 null
     */
    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, unwrap(json.opt(key)));
        }
        return map;
    }

    public static Map<String, Object> parseMap(String text) {
        JSONObject json = toJsonObject(text);
        return json == null ? null : toMap(json);
    }

    private static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrap(array.opt(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; other values such as numbers, strings and booleans
        // are returned as org.json produced them.
        return value == JSONObject.NULL ? null : value;
    }
}
