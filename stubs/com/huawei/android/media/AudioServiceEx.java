// Stand-in for the vendor framework's com.huawei.android.media.AudioServiceEx (the vendor audio
// service that adds and removes virtual audio devices; its methods are reached by reflection).
package com.huawei.android.media;

import java.util.HashMap;
import java.util.Map;

public class AudioServiceEx {
    private static final AudioServiceEx INSTANCE = new AudioServiceEx();

    private final Map<String, Integer> virtualAudios = new HashMap<>();

    public static AudioServiceEx getInstance() {
        return INSTANCE;
    }

    public synchronized int startVirtualAudio(String deviceId, String serviceId, int serviceType,
            Map<String, Object> info) {
        virtualAudios.put(deviceId + "/" + serviceId, serviceType);
        return 0;
    }

    public synchronized int removeVirtualAudio(String deviceId, String serviceId, int serviceType,
            Map<String, Object> info) {
        return virtualAudios.remove(deviceId + "/" + serviceId) == null ? -1 : 0;
    }
}
