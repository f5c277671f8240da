// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// The local profile store: device profiles kept in memory by device id and domain, and service
// characteristics by device and service id. Characteristics come from the host's part (the
// privacy settings, the profile service's sync of other devices) through putCharacteristic; the
// subscribers of a characteristic hear of each change.
package com.huawei.profile.kv;

import android.os.Bundle;

import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.profile.ServiceCharacteristicProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class d implements c {
    private final Map<String, DeviceProfile> devices = new ConcurrentHashMap<>();

    private final Map<String, ServiceCharacteristicProfile> characteristics = new ConcurrentHashMap<>();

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
        return characteristics.get(deviceId + "#" + serviceId);
    }

    /**
     * The host's part: a characteristic of a service of a device is put; a changed value is told
     * to the subscribers of that characteristic.
     */
    public void putCharacteristic(String deviceId, String serviceId, String key, Object value) {
        Map<String, Object> values = characteristics.computeIfAbsent(deviceId + "#" + serviceId,
            id -> new ServiceCharacteristicProfile()).c();
        if (!Objects.equals(values.put(key, value), value)) {
            com.huawei.profile.a.b.a_2.notifyCharacteristicChange(deviceId, serviceId, key);
        }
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
