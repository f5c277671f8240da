/*
 * Serves as the controller adapter on a phone. It saves the local device info and applies display
 * parameters. Scan calls start nothing and report -1, and connect requests are logged and answered
 * with 0.
 */
package com.huawei.dmsdpdevice.adapter;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.display.DisplayManager;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DeviceInfo;

import java.util.Map;

/**
 * class for the phone controller adapter
 */
public class PhoneControllerAdapter implements ControllerAdapterInterface {

    private static final String TAG = "PhoneControllerAdapter";

    @Override
    public int connectDevice(int type, int moudle, DMSDPDevice device, Map ext) {
        // Logged at error level, yet 0 is returned and no connection is attempted.
        DmsdpLog.logError(TAG, "device is not pad");
        return 0;
    }

    @Override
    public int setDeviceInfo(int type, DeviceInfo deviceInfo) {
        DmsdpLog.logDebug(TAG, "device is phone");
        LocalInfoCollector.Holder.getInstance().setDeviceInfo(deviceInfo, type);
        DisplayManager.getInstance().applyDisplayParams();
        return 0;
    }

    @Override
    public int startScan(int type, int scanType) {
        // Both start and stop report -1 for any arguments, and updateScan falls back to the
        // interface default, which is also -1.
        DmsdpLog.logDebug(TAG, "device is phone");
        return -1;
    }

    @Override
    public int stopScan(int type, int scanType) {
        DmsdpLog.logDebug(TAG, "device is phone");
        return -1;
    }
}
