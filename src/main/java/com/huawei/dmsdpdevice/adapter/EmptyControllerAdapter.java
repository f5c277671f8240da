/*
 * Implements the controller adapter by saving device info and then applying display parameters,
 * and by starting or stopping CoAP scanning or Softbus publishing according to scanType. Connect
 * requests are logged and answered with 0.
 */
package com.huawei.dmsdpdevice.adapter;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.display.DisplayManager;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.coap.CoapUtil;
import com.huawei.dmsdpdevice.softbus.SoftbusPublisher;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DeviceInfo;

import java.util.Map;

/**
 * class for empty controller adapter
 */
public class EmptyControllerAdapter implements ControllerAdapterInterface {

    private static final String TAG = "EmptyControllerAdapter";

    @Override
    public int connectDevice(int type, int moudle, DMSDPDevice device, Map ext) {
        // Nothing is connected; the request is only logged and acknowledged with 0.
        DmsdpLog.logError(TAG, "connectDevice");
        return 0;
    }

    @Override
    public int setDeviceInfo(int type, DeviceInfo deviceInfo) {
        DmsdpLog.logDebug(TAG, "setDeviceInfo");
        // Device info is stored in the shared collector before the display parameters are applied.
        LocalInfoCollector.Holder.getInstance().setDeviceInfo(deviceInfo, type);
        DisplayManager.getInstance().applyDisplayParams();
        return 0;
    }

    @Override
    public int startScan(int type, int scanType) {
        DmsdpLog.logDebug(TAG, "startScan");
        // The two scanType checks are independent: 64 starts CoAP scanning, 512 publishes through
        // Softbus, and any other value starts nothing.
        if (scanType == 64) {
            UtilAgent.getContext();
            CoapUtil.getInstance().startScan();
        }

        if (scanType == 512) {
            UtilAgent.getContext();
            SoftbusPublisher.getInstance();
            SoftbusPublisher.publish();
        }
        return -1;
    }

    @Override
    public int stopScan(int type, int scanType) {
        DmsdpLog.logDebug(TAG, "stopScan");
        // Returns 0 once the matching scan or publication is stopped, and -1 for any other
        // scanType.
        if (scanType == 64) {
            UtilAgent.getContext();
            CoapUtil.getInstance().stopScan();
            return 0;
        }

        if (scanType == 512) {
            UtilAgent.getContext();
            SoftbusPublisher.getInstance();
            SoftbusPublisher.unpublish();
            return 0;
        }

        return -1;
    }

    @Override
    public int updateScan(int type, int scanType) {
        DmsdpLog.logDebug(TAG, "update scan with new status: " + scanType);
        // Here type, not scanType, selects the Softbus republish branch; scanType is only logged.
        if (type == 512) {
            UtilAgent.getContext();
            SoftbusPublisher.getInstance();
            SoftbusPublisher.republish();
            return 0;
        }
        return -1;
    }
}
