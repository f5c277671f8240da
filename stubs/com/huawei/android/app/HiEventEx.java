// Stand-in for the vendor framework's com.huawei.android.app.HiEventEx (a HiView DFX event):
// an event id with its parameters, reported through HiViewEx.
package com.huawei.android.app;

import java.util.LinkedHashMap;
import java.util.Map;

public class HiEventEx {
    final int eventId;

    final Map<String, Object> params = new LinkedHashMap<>();

    public HiEventEx(int eventId) {
        this.eventId = eventId;
    }

    public HiEventEx putInt(String key, int value) {
        params.put(key, value);
        return this;
    }

    public HiEventEx putString(String key, String value) {
        params.put(key, value);
        return this;
    }
}
