// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// One changed profile entry handed to a subscriber: the device and the operation (1: changed,
// 2: removed).
package com.huawei.profile.subscription.deviceinfo;

public class a_2 {
    private final String deviceId;
    private final int op;

    public a_2(String deviceId, int op) {
        this.deviceId = deviceId;
        this.op = op;
    }

    // device id
    public String a() {
        return deviceId;
    }

    // operation
    public int b() {
        return op;
    }
}
