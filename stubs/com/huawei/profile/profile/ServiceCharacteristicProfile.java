// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// The characteristics of one service of a device.
package com.huawei.profile.profile;

import java.util.HashMap;
import java.util.Map;

public class ServiceCharacteristicProfile {
    private final Map<String, Object> characteristics = new HashMap<>();

    public Map<String, Object> c() {
        return characteristics;
    }
}
