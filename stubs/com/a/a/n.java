// Stands in for fastjson's TypeReference under its obfuscated name com.a.a.n; hands on to
// com.alibaba.fastjson.TypeReference (used as `new n<Map<...>>(){}`).
package com.a.a;

import com.alibaba.fastjson.TypeReference;

public class n<T> extends TypeReference<T> {
    protected n() {
        super();
    }
}
