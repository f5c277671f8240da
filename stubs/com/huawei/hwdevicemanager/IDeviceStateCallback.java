// Stand-in for the system device manager SDK (com.huawei.hwdevicemanager), not available here.
package com.huawei.hwdevicemanager;

import com.huawei.systemserver.dmaccessservice.common.DeviceBasicInfo;

public interface IDeviceStateCallback {
    void onDeviceOnline(DeviceBasicInfo device);

    void onDeviceOffline(DeviceBasicInfo device);
}
