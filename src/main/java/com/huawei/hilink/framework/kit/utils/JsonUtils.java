package com.huawei.hilink.framework.kit.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * JSON解析工具类
 *
 * @param <T> 范型对象
 */
public final class JsonUtils<T> {
    /**
     * Long.MIN_VALUE marks a null object, a missing key or an unparseable value, so a stored
     * Long.MIN_VALUE cannot be told apart from missing.
     */
    static long getLongValue(JSONObject jsonObject, String key) {
        if (jsonObject == null) {
            return Long.MIN_VALUE;
        }
        try {
            Long value = jsonObject.getLong(key);
            // instanceof is false for null, which covers a missing key.
            if (value instanceof Long) {
                return value.longValue();
            }
        } catch (JSONException e) {
            return Long.MIN_VALUE;
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
        return Long.MIN_VALUE;
    }

    /**
     * 获取Int对象
     *
     * @param jsonObject   jsonobj对象
     * @param key          key
     * @param defaultValue 默认返回
     * @return int
     */
    public static int getIntValue(JSONObject jsonObject, String key, int defaultValue) {
        // A null object, missing key or parse failure all give defaultValue.
        if (jsonObject == null) {
            return defaultValue;
        }
        try {
            Integer value = jsonObject.getInteger(key);
            if (value == null) {
                return defaultValue;
            }
            if (value instanceof Integer) {
                return value.intValue();
            }
            return defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 转换为JSONObject对象
     *
     * @param json String
     * @return JSONObject
     */
    public static JSONObject parseObject(String json) {
        // Empty input gives null, but malformed text gives an empty JSONObject, so a caller that
        // checks only for null goes on with no fields.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSON.parseObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        } catch (NumberFormatException e) {
            return new JSONObject();
        }
    }


    /**
     * 获取Integer对象
     *
     * @param json JSONObject对象
     * @param key  key
     * @return integer
     */
    public static Integer getInteger(JSONObject json, String key) {
        // Returns null for a null object, an empty key, or a missing or unparseable value.
        if(json == null || TextUtils.isEmpty(key)){
            return null;
        }
        try {
            return json.getInteger(key);
        } catch (JSONException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * fromJson
     *
     * @param json  json
     * @param clazz clazz
     * @param <T>   <T>
     * @return T
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // A parse failure returns null. Only JSONException and NumberFormatException are caught;
        // other runtime exceptions propagate.
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * parseArray
     *
     * @param json json
     * @return JSONArray
     */
    public static JSONArray parseArray(String json) {
        try {
            // Returns null on parse failure, never an empty array.
            return JSON.parseArray(json);
        } catch (JSONException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }


    /**
     * 通过Json数组获得list
     *
     * @param json  json数组
     * @param clazz 对象类
     * @param <T>   <T>
     * @return 对象列表，解析失败返回null
     */
    public static <T> List<T> listFromJson(String json, Class<T> clazz) {
        try {
            // Returns null on parse failure, not an empty list.
            return JSON.parseArray(json, clazz);
        } catch (JSONException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
