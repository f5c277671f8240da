/*
 * Static front to fastjson: parseObject and parseArray rewrap the parsed result in the project's
 * own types, fromJson and listFromJson bind the text to a class, and toJson serialises.
 * JsonObject's static methods route through here.
 */
package com.json.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The project's JSON helper, handing on to fastjson. Text that is no JSON throws JsonException,
 * except in fromJson, whose callers take null for it.
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    public static JsonObject parseObject(String json) {
        try {
            JSONObject object = JSON.parseObject(json);
            // A null result from fastjson stays null instead of being wrapped.
            return object == null ? null : new JsonObject(object);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }

    /**
     * Same as parseObject, with the same null and error handling.
     */
    public static JsonObject parse(String json) {
        return parseObject(json);
    }

    public static JsonArray parseArray(String json) {
        try {
            JSONArray array = JSON.parseArray(json);
            return array == null ? null : new JsonArray(array);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            // A null return can mean either bad text or JSON whose value is null, and callers
            // cannot tell which.
            return null;
        }
    }

    public static <T> List<T> listFromJson(String json, Class<T> clazz) {
        try {
            return JSON.parseArray(json, clazz);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static String bytesToString(byte[] bytes) {
        // Bytes that are not valid UTF-8 are replaced with U+FFFD rather than raising an error.
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
