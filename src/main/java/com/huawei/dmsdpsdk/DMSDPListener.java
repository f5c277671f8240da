package com.huawei.dmsdpsdk;

import java.util.Map;

/**
 * App-side listener for device and service state changes.
 */
public interface DMSDPListener {
    void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info);

    void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info);
}
