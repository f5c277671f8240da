/*
 * Declares what a controller adapter provides: storing local device info, starting, stopping and
 * updating scans, and connecting devices, each answering with an int status.
 */
package com.huawei.dmsdpdevice.adapter;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DeviceInfo;

import java.util.Map;

/**
 * Controller adapter for device info, scanning and connection
 */
public interface ControllerAdapterInterface {
    int setDeviceInfo(int type, DeviceInfo deviceInfo);

    int startScan(int type, int scanType);

    int stopScan(int type, int scanType);

    /**
     * Implementations that don't override this answer -1 for any type and scanType.
     */
    default int updateScan(int type, int scanType) {
        return -1;
    }

    int connectDevice(int type, int moudle, DMSDPDevice device, Map ext);
}
