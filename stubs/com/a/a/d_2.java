// Stands in for fastjson's JSONException under its obfuscated name com.a.a.d_2; hands on to
// com.alibaba.fastjson.JSONException.
package com.a.a;

import com.alibaba.fastjson.JSONException;

public class d_2 extends JSONException {
    private static final long serialVersionUID = 1L;

    public d_2(String message, Throwable cause) {
        super(message, cause);
    }
}
