// Stand-in for the soft bus SDK's com.huawei.hwddmp.servicebus.SessionAttribute (session type
// and attributes such as the link protocols to try).
package com.huawei.hwddmp.servicebus;

import java.util.HashMap;
import java.util.Map;

public class SessionAttribute {
    private final int type;

    private final Map<Integer, int[]> attributes = new HashMap<>();

    public SessionAttribute(int type) {
        this.type = type;
    }

    public void setAttribute(int key, int[] value) {
        attributes.put(key, value);
    }
}
