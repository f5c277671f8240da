// Stands in for fastjson's JSON under its obfuscated name com.a.a.a_2; hands on to
// com.alibaba.fastjson.JSON. a(Object) = toJSONString, a(String, Class/n) = parseObject to a
// type, b(String) = parseObject. fastjson errors come out as d_2.
package com.a.a;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public final class a_2 {
    private a_2() {
    }

    public static String a(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T a(String text, Class<T> clazz) {
        try {
            return JSON.parseObject(text, clazz);
        } catch (JSONException e) {
            throw new d_2(e.getMessage(), e);
        }
    }

    public static <T> T a(String text, n<T> type) {
        try {
            return JSON.parseObject(text, type);
        } catch (JSONException e) {
            throw new d_2(e.getMessage(), e);
        }
    }

    public static e_2 b(String text) {
        try {
            JSONObject object = JSON.parseObject(text);
            return object == null ? null : new e_2(object);
        } catch (JSONException e) {
            throw new d_2(e.getMessage(), e);
        }
    }
}
