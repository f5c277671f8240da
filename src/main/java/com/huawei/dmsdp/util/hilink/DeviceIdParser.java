/*
 * Turns a HiLinkKit device list into a list of ids: parseDevices fills it, then containsDevice
 * answers membership lookups against it.
 */
package com.huawei.dmsdp.util.hilink;

import com.huawei.common.util.DmsdpLog;
import com.huawei.hilink.framework.kit.entity.HiLinkDeviceEntity;

import java.util.ArrayList;
import java.util.List;

public final class DeviceIdParser {
    List<HiLinkDeviceEntity> devices;

    private ArrayList<String> deviceIds = new ArrayList<>();

    public boolean parseDevices(List<HiLinkDeviceEntity> devices) {
        // Clearing first means a null or repeated parse never keeps ids from an earlier list.
        this.deviceIds.clear();
        if (devices == null) {
            DmsdpLog.logError("HilinkMonitor", "parse bind device is null");
            return false;
        } else {
            this.devices = devices;
            int size = devices.size();

            for (int i = 0; i < size; ++i) {
                HiLinkDeviceEntity device = devices.get(i);
                // Null entries are skipped, so they add no id.
                if (device != null) {
                    deviceIds.add(device.deviceId);
                }
            }

            return true;
        }
    }

    public boolean containsDevice(String deviceId) {
        return deviceIds.contains(deviceId);
    }
}
