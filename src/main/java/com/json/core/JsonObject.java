/*
 * Wraps fastjson's JSONObject so reads fail with JsonException instead of fastjson errors or
 * default values, while parse and fromJson hand off to JsonUtil. getJsonObject rewraps nested
 * objects so chained lookups keep these accessors, and putValue returns this so puts can be
 * chained.
 */
package com.json.core;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * JSON object of the project's JSON helper, handing on to fastjson.
 */
public class JsonObject extends JSONObject {
    private static final long serialVersionUID = 1L;

    public JsonObject() {
        super();
    }

    public JsonObject(Map<String, Object> map) {
        super(map);
    }

    public static JsonObject parse(String json) {
        return JsonUtil.parseObject(json);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JsonUtil.fromJson(json, clazz);
    }

    public int getInt(String key) {
        // A missing key or a JSON null is rejected here, since getIntValue would read it as 0.
        if (get(key) == null) {
            throw new JsonException("no value for " + key);
        }
        try {
            return getIntValue(key);
        } catch (JSONException | NumberFormatException e) {
            throw new JsonException("value of " + key + " is no int", e);
        }
    }

    public JsonObject getJsonObject(String key) {
        JSONObject value = getJSONObject(key);
        return value == null ? null : new JsonObject(value);
    }

    public JsonObject putValue(String key, Object value) {
        put(key, value);
        return this;
    }

    public String toJsonString() {
        return toJSONString();
    }

    public <T> T toBean(Class<T> clazz) {
        try {
            return toJavaObject(clazz);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }
}
