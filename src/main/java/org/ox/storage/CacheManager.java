/*
 * Lazily created singleton holding three in-memory key maps: arbitrary objects, request parameters
 * and result JSON. Every accessor is synchronized on the instance. Nothing here persists; init
 * only initializes SecurePrefs with the context, and clear empties all three maps in one locked
 * step.
 */
package org.ox.storage;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.ox.base.OxRequestParam;

/**
 * SDK运行期缓存：普通对象、请求参数、请求结果JSON，均按key存取
 */
public class CacheManager {
    private static CacheManager instance;

    private final Map<String, Object> objects = new HashMap<>();
    private final Map<String, OxRequestParam> params = new HashMap<>();
    private final Map<String, JSONObject> jsons = new HashMap<>();

    /**
     * The class-level lock ensures that concurrent first calls still create only one instance.
     */
    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * SecurePrefs.init ignores a null context and any call after the first successful one, so
     * repeated calls keep the preferences from the first context.
     */
    public void init(Context context) {
        SecurePrefs.init(context);
    }

    public synchronized Object getObject(String key) {
        return objects.get(key);
    }

    public synchronized void putObject(String key, Object value) {
        objects.put(key, value);
    }

    public synchronized void removeObject(String key) {
        objects.remove(key);
    }

    public synchronized void putParam(String key, OxRequestParam param) {
        params.put(key, param);
    }

    public synchronized OxRequestParam getParam(String key) {
        return params.get(key);
    }

    public synchronized void removeParam(String key) {
        params.remove(key);
    }

    public synchronized void putJson(String key, JSONObject json) {
        jsons.put(key, json);
    }

    public synchronized JSONObject getJson(String key) {
        return jsons.get(key);
    }

    public synchronized void removeJson(String key) {
        jsons.remove(key);
    }

    public synchronized void clear() {
        objects.clear();
        params.clear();
        jsons.clear();
    }
}
