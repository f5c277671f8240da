/*
 * Converts a device reported by the device manager into an InnerDMSDPDevice. Only phones are
 * accepted, and only when their network id resolves to a UDID through SoftBusManagerProxy; any
 * other device yields null. DeviceStateEvent names the online and offline transitions given to
 * state listeners.
 */
package com.huawei.dmsdp.util.dm;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.softbus.SoftBusManagerProxy;
import com.huawei.systemserver.dmaccessservice.common.DeviceBasicInfo;

import java.util.Locale;

public final class DeviceManagementUtil {
    public static InnerDMSDPDevice toDeviceInfo(DeviceBasicInfo device) {
        if (device.getDeviceType() != DeviceBasicInfo.DeviceType.PHONE) {
            return null;
        }
        // The UDID becomes the device id, so an empty or null lookup ends the conversion with
        // null.
        String deviceUdid = SoftBusManagerProxy.getInstance(CommonUtil.getContext()).getUdidByNetworkId(device
                .getDeviceId());
        if (deviceUdid == null || deviceUdid.isEmpty()) {
            DmsdpLog.logError("DeviceManagementUtil",
                    String.format(Locale.ENGLISH,
                            "can't get device udid by network id %s", CommonUtil.maskSensitive(device.getDeviceId())));
            return null;
        }
        InnerDMSDPDevice deviceInfo = new InnerDMSDPDevice(deviceUdid, 1);
        deviceInfo.deviceName = device.getDeviceName();
        deviceInfo.businessId = 4;
        // The original network id is kept under property 2028 alongside the UDID.
        deviceInfo.putProperty(2028, device.getDeviceId());
        return deviceInfo;
    }

    public enum DeviceStateEvent {
        DM_DEVICE_ONLINE,
        DM_DEVICE_OFFLINE
    }
}
