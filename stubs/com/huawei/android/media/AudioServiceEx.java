// Stand-in for the vendor framework's com.huawei.android.media.AudioServiceEx (the vendor audio
// service that adds and removes virtual audio devices; its methods are reached by reflection).
// The code passes no device or service id, so a virtual device is told apart by its type (the
// index of its service type: 3 the speaker, 2 the microphone); AudioManagerEx lists the started ones.
package com.huawei.android.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioServiceEx {
    private static final AudioServiceEx INSTANCE = new AudioServiceEx();

    private final Map<String, Integer> virtualAudios = new HashMap<>();

    public static AudioServiceEx getInstance() {
        return INSTANCE;
    }

    private static String key(String deviceId, String serviceId, int serviceType) {
        return deviceId + "/" + serviceId + "/" + serviceType;
    }

    public synchronized int startVirtualAudio(String deviceId, String serviceId, int serviceType,
            Map<String, Object> info) {
        virtualAudios.put(key(deviceId, serviceId, serviceType), serviceType);
        return 0;
    }

    public synchronized int removeVirtualAudio(String deviceId, String serviceId, int serviceType,
            Map<String, Object> info) {
        return virtualAudios.remove(key(deviceId, serviceId, serviceType)) == null ? -1 : 0;
    }

    // the types of the started virtual devices
    synchronized List<Integer> startedTypes() {
        return new ArrayList<>(virtualAudios.values());
    }
}
