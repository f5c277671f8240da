// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// A subscription to the changes of one device's profile, added to a SubscribeInfo builder.
package com.huawei.profile.subscription.deviceinfo;

public class DeviceSubscribeInfo extends SubscribeInfo {
    private final SubscribeInfo.a_2 builder;
    private String deviceId;

    public DeviceSubscribeInfo(SubscribeInfo.a_2 builder) {
        this.builder = builder;
    }

    // the subscribed device; back to the builder
    public SubscribeInfo.a_2 a(String deviceId) {
        this.deviceId = deviceId;
        return builder;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
