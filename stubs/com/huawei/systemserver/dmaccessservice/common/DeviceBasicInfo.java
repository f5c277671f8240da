// Stand-in for the system device manager's DeviceBasicInfo (com.huawei.systemserver.dmaccessservice),
// not available here: one trusted device with its network id, name and kind.
package com.huawei.systemserver.dmaccessservice.common;

public class DeviceBasicInfo {
    public enum DeviceType {
        PHONE, PAD, TV, PC, WATCH, CAR, UNKNOWN
    }

    private final String deviceId;
    private final String deviceName;
    private final DeviceType deviceType;

    public DeviceBasicInfo(String deviceId, String deviceName, DeviceType deviceType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
