// Stand-in for the soft bus SDK's com.huawei.hwddmp.servicebus.SessionAttribute (session type and
// link preferences handed to openSession).
package com.huawei.hwddmp.servicebus;

import java.util.HashMap;
import java.util.Map;

public class SessionAttribute {
    private final int sessionType;

    private final Map<Integer, int[]> attributes = new HashMap<>();

    public SessionAttribute(int sessionType) {
        this.sessionType = sessionType;
    }

    public void setAttribute(int key, int[] values) {
        attributes.put(key, values);
    }
}
