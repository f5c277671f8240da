/*
 * Delivers data and binder-death events for one client's IDataListener. Received data is converted
 * from the internal device to the SDK device and handed to the listener. When the listener's
 * binder dies, the registration is removed through DMSDPInputController using the same business
 * id, device and appData.
 */
package com.huawei.feature.input;

import android.os.RemoteException;

import com.huawei.common.controller.DataListenerReceiver;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DeviceConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.IDataListener;

/**
 * DataInputListenerReceiver
 */
public class DataInputListenerReceiver extends DataListenerReceiver {
    private static final String TAG = "DataInputListenerReceiver";

    public DataInputListenerReceiver(int businessId, InnerDMSDPDevice device, int appData, IDataListener listener) {
        super(businessId, device, appData, listener);
    }

    @Override
    public void handleDataListenerDataReceive(InnerDMSDPDevice device, int appData, byte[] data, IDataListener listener) {
        try {
            if (listener == null) {
                DmsdpLog.logError(TAG, "onDataReceive, listener is null.");
                return;
            }
            // A RemoteException is logged and dropped, so a failed delivery is not reported back
            // to whoever passed the data in.
            listener.onDataReceive(DeviceConverter.toSdkDevice(device), appData, data);
        } catch (RemoteException e) {
            DmsdpLog.logError(TAG, "DataInputListenerReceiver onDataReceive remote exception");
        }
    }

    @Override
    public void handleDataListenerBinderDied(int businessId, int appData, InnerDMSDPDevice device,
                                             IDataListener listener) {
        if (listener == null) {
            DmsdpLog.logError(TAG, "binderDied, listener is null.");
            return;
        }
        // Logs the binder's identity hash, which tells dead listeners apart in logs without
        // printing their contents.
        DmsdpLog.logError(TAG, "binderDied " + Integer.toHexString(System.identityHashCode(listener.asBinder())));
        DMSDPDevice dmsDevice = DeviceConverter.toSdkDevice(device);
        // The controller's unregister takes an SDK device, hence the conversion just above.
        DMSDPInputController.getInstance().unRegisterDataListener(businessId, dmsDevice, appData);
    }
}
