/*
 * Picks one remote device id: the pending device's id when there is one, otherwise the first key
 * of the connected-device map in that map's iteration order.
 */
package com.huawei.dmsdpdevice.util;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.device.DeviceManager2;

import java.util.Iterator;
import java.util.Map;

/**
 * 远端设备util
 *
 */
public final class RemoteDeviceUtil {

    /**
     * 得到远端设备DeviceID
     *
     * @return String 远端设备DeviceID
     */
    public static String getRemoteDeviceId() {
        InnerDMSDPDevice tempDevice = DeviceManager2.getInstance().pendingDevice;
        if (tempDevice != null) {
            // A pending device takes priority even when connected devices also exist.
            return tempDevice.deviceId;
        }

        // 没有临时设备时，只取设备列表中的第一个设备ID
        Map<?, ?> deviceList = DeviceManager2.getInstance().connectedDevices;
        if (deviceList == null) {
            DmsdpLog.logError("RemoteDeviceUtil", "getRemoteDeviceId deviceList is null");
            // null is returned here and also below when the map is empty or its first key is not a
            // String.
            return null;
        }

        Iterator<?> iterator = deviceList.keySet().iterator();
        if (iterator.hasNext()) {
            Object id = iterator.next();
            // Only the first key is examined, so a non-String first key gives null even if later
            // keys are strings.
            if (id instanceof String) {
                return (String) id;
            }
        }

        return null;
    }
}
