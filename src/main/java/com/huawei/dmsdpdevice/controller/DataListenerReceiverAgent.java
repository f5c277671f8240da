/*
 * Agent-side hooks for one data listener registration, keyed by business id, remote device and
 * data type. Received bytes go to the app listener with the device in SDK form. A dead binder
 * removes from ReceiverManager the registrations that match its business id, device and data type.
 */
package com.huawei.dmsdpdevice.controller;

import android.os.RemoteException;

import com.huawei.common.controller.DataListenerReceiver;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DeviceConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpsdk.IDataListener;

/**
 * Agent-side data listener receiver: forwards received data to the app listener.
 */
public class DataListenerReceiverAgent extends DataListenerReceiver {
    private static final String TAG = "DataListenerReceiverAgent";

    public DataListenerReceiverAgent(int businessId, InnerDMSDPDevice device, int dataType, IDataListener listener) {
        super(businessId, device, dataType, listener);
    }

    @Override
    public void handleDataListenerBinderDied(int businessId, int dataType, InnerDMSDPDevice remoteDevice,
        IDataListener listener) {
        DmsdpLog.logError(TAG, "binderDied " + Integer.toHexString(System.identityHashCode(listener.asBinder())));
        // Removal matches by key, not by binder, so other listeners under the same business id,
        // device and data type are removed and unlinked too. A null device here matches every
        // device.
        ReceiverManager.getInstance().unregisterDataListener(businessId, remoteDevice, dataType);
    }

    @Override
    public void handleDataListenerDataReceive(InnerDMSDPDevice remoteDevice, int dataType, byte[] data,
        IDataListener listener) {
        try {
            listener.onDataReceive(DeviceConverter.toSdkDevice(remoteDevice), dataType, data);
        } catch (RemoteException e) {
            DmsdpLog.logError(TAG, "onDataReceive remote exception");
        }
    }
}
