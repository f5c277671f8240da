// Stand-in for the soft bus SDK's com.huawei.hwddmp.deviceinfo.BasicInfo (a verified device).
package com.huawei.hwddmp.deviceinfo;

public class BasicInfo {
    private final String deviceId;

    public BasicInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
