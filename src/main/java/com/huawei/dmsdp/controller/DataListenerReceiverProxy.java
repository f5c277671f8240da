/*
 * Adapts a client IDataListener so that data received from a device reaches the client, and
 * unregisters the listener when the client's binder dies. Incoming data carries the device
 * converted by DeviceConverter. For app names accepted by isSupportedDeviceName, the inner device
 * id is replaced by its outer id, and data for a device without one is dropped. On binder death
 * with businessId 3, setPadAssistant(false) is called through reflection before the listener is
 * removed from ReceiverManager.
 */
package com.huawei.dmsdp.controller;

import android.os.RemoteException;

import com.huawei.common.util.DeviceConverter;
import com.huawei.android.pc.HwPCManagerEx;
import com.huawei.common.controller.DataListenerReceiver;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.IDataListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataListenerReceiverProxy extends DataListenerReceiver {
    final String appName;

    public DataListenerReceiverProxy(int businessId, InnerDMSDPDevice innerDevice, int socketType, IDataListener listener, String appName) {
        super(businessId, innerDevice, socketType, listener);
        this.appName = appName;
    }

    @Override
    public void handleDataListenerBinderDied(int businessId, int socketType, InnerDMSDPDevice device, IDataListener listener) {
        DmsdpLog.logError("DataListenerReceiverProxy", "binderDied " + Integer.toHexString(System.identityHashCode(listener.asBinder())));
        if (businessId == 3) {
            DmsdpLog.logInfo("DataListenerReceiverProxy", "handleDataListenerBinderDied setPadAssistFlag false");
            try {
                // Found by reflection, so a missing method or a failed call is only logged and the
                // listener is still unregistered below.
                Method method = HwPCManagerEx.class.getDeclaredMethod("setPadAssistant", boolean.class);
                // The receiver argument is null because the method is invoked as static.
                method.invoke(null, false);
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
                DmsdpLog.logError("DataListenerReceiverProxy", "setPadAssistant exception:" + e.toString());
            }
        }
        ReceiverManager.getInstance().unRegisterDataListener(businessId, device, socketType, listener);
    }

    @Override
    public void handleDataListenerDataReceive(InnerDMSDPDevice innerDevice, int type, byte[] data, IDataListener listener) {
        // The returned instance is not used here.
        DmsdpDeviceController.getInstance();
        try {
            DMSDPDevice device = DeviceConverter.toSdkDevice(innerDevice);
            if (!DmsdpDeviceController.isSupportedDeviceName(appName)) {
                DmsdpLog.logDebug("DataListenerReceiverProxy", "onDataReceive, do not need to convert Id, mAppName: " + this.appName);
                listener.onDataReceive(device, type, data);
                return;
            }
            DmsdpLog.logDebug("DataListenerReceiverProxy", "onDataReceive, need to convert Id, mAppName: " + this.appName);
            DMSDPDevice outerDevice = DeviceIdConverter.InstanceHolder.getInstance().getOuterDevice(device);
            // No outer id is mapped for this device, so the bytes are not delivered to the client.
            if (outerDevice == null) {
                DmsdpLog.logError("DataListenerReceiverProxy", "onDataReceive, this data does not need to notify related applications");
                return;
            }
            listener.onDataReceive(outerDevice, type, data);
        } catch (RemoteException e) {
            DmsdpLog.logError("DataListenerReceiverProxy", "DMSDPListenerReceiver onDataReceive remote exception");
        }
    }
}
