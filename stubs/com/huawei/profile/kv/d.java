// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// The local profile store: device profiles kept in memory by device id and domain. Service
// characteristics of other devices reach the real store by the profile service's sync, which
// does not run here, so none are held.
package com.huawei.profile.kv;

import android.os.Bundle;

import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.profile.ServiceCharacteristicProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class d implements c {
    private final Map<String, DeviceProfile> devices = new ConcurrentHashMap<>();

    @Override
    public boolean a(String caller, DeviceProfile profile) {
        if (profile.d() == null || profile.b() == null) {
            return false;
        }
        String key = profile.d() + "#" + profile.b();
        DeviceProfile stored = devices.get(key);
        if (stored == null) {
            devices.put(key, profile);
        } else {
            stored.b(profile.a());
            stored.c().putAll(profile.c());
        }
        return true;
    }

    @Override
    public List<DeviceProfile> a(String caller, int dataSource) {
        return new ArrayList<>(devices.values());
    }

    // characteristics of a service of a device
    public ServiceCharacteristicProfile a(String caller, String deviceId, String serviceId, int dataSource,
            Bundle extra) {
        return null;
    }

    // delete a device profile of a domain; its subscribers hear of the removal
    public boolean a(String caller, String deviceId, String domain) {
        if (devices.remove(deviceId + "#" + domain) == null) {
            return false;
        }
        com.huawei.profile.a.b.a_2.notifyDeviceChange(deviceId, 2);
        return true;
    }
}
