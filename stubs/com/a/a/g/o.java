// Stands in for fastjson's TypeUtils under its obfuscated name com.a.a.g.o; hands on to
// com.alibaba.fastjson.util.TypeUtils (g = castToFloat).
package com.a.a.g;

import com.alibaba.fastjson.util.TypeUtils;

public final class o {
    private o() {
    }

    public static Float g(Object value) {
        return TypeUtils.castToFloat(value);
    }
}
