// Stands in for fastjson's JSONObject under its obfuscated name com.a.a.e_2; hands on to
// com.alibaba.fastjson.JSONObject. a() = toJSONString, a(k, v) = put, b() = copy,
// d = getJSONObject, f = getBooleanValue, g = getInteger, h = getIntValue, i = getLongValue,
// j = getString; static a(String, Class) and b(String) as on a_2. fastjson errors come out as d_2.
package com.a.a;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class e_2 extends JSONObject {
    private static final long serialVersionUID = 1L;

    public e_2() {
        super();
    }

    public e_2(Map<String, Object> map) {
        super(map);
    }

    public static <T> T a(String text, Class<T> clazz) {
        return a_2.a(text, clazz);
    }

    public static e_2 b(String text) {
        return a_2.b(text);
    }

    public String a() {
        return toJSONString();
    }

    public e_2 a(String key, Object value) {
        put(key, value);
        return this;
    }

    public e_2 b() {
        return new e_2(new LinkedHashMap<>(this));
    }

    public e_2 d(String key) {
        try {
            JSONObject value = getJSONObject(key);
            return value == null ? null : new e_2(value);
        } catch (JSONException e) {
            throw new d_2(e.getMessage(), e);
        }
    }

    public boolean f(String key) {
        try {
            return getBooleanValue(key);
        } catch (JSONException e) {
            throw new d_2(e.getMessage(), e);
        }
    }

    public Integer g(String key) {
        try {
            return getInteger(key);
        } catch (JSONException e) {
            throw new d_2(e.getMessage(), e);
        }
    }

    public int h(String key) {
        try {
            return getIntValue(key);
        } catch (JSONException e) {
            throw new d_2(e.getMessage(), e);
        }
    }

    public long i(String key) {
        try {
            return getLongValue(key);
        } catch (JSONException e) {
            throw new d_2(e.getMessage(), e);
        }
    }

    public String j(String key) {
        return getString(key);
    }
}
