// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// The profile key-value store.
package com.huawei.profile.kv;

import com.huawei.profile.profile.DeviceProfile;

import java.util.List;

public interface c {
    // put a device profile
    boolean a(String caller, DeviceProfile profile);

    // all device profiles of a data source
    List<DeviceProfile> a(String caller, int dataSource);
}
