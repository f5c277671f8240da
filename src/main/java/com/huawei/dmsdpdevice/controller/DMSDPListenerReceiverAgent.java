/*
 * Plugs the agent into the shared DMSDPListenerReceiver base, which hands each callback here
 * together with its app listener. These hooks convert internal device and service objects to SDK
 * form with DeviceConverter before making the binder call. A dead listener binder is unregistered
 * through DMSDPController. ReceiverManager creates these agents when a listener registers and
 * links them to the binder's death.
 */
package com.huawei.dmsdpdevice.controller;

import android.os.RemoteException;

import com.huawei.common.controller.DMSDPListenerReceiver;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DeviceConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpsdk.IDMSDPListener;

import java.util.Map;

/**
 * Agent-side listener receiver: forwards device and service changes to the app listener and
 * drops the registration when the listener's binder dies.
 */
public class DMSDPListenerReceiverAgent extends DMSDPListenerReceiver {
    private static final String TAG = "DMSDPListenerReceiverAgent";

    public DMSDPListenerReceiverAgent(int businessId, IDMSDPListener listener) {
        super(businessId, listener);
    }

    @Override
    public void handleDmsdpListenerBinderdied(int businessId, IDMSDPListener listener) {
        DmsdpLog.logError(TAG, "binderDied " + Integer.toHexString(System.identityHashCode(listener.asBinder())));
        DMSDPController.unRegisterDMSDPListener(listener);
    }

    @Override
    public void handleDmsdpListenerDeviceChange(InnerDMSDPDevice device, int eventCode, Map<String, Object> extras,
        IDMSDPListener listener) {
        try {
            listener.onDeviceChange(DeviceConverter.toSdkDevice(device), eventCode, extras);
        } catch (RemoteException e) {
            // A remote failure is only logged and not rethrown, so one failing listener does not
            // end the dispatch loop in ReceiverManager for the others.
            DmsdpLog.logError(TAG, "onDeviceChange remote exception");
        }
    }

    @Override
    public void handleDmsdpListenerServiceChange(ServiceInfo service, int eventCode, Map<String, Object> extras,
        IDMSDPListener listener) {
        try {
            // Extras pass through unchanged; notifyDeviceServiceChange supplies null here.
            listener.onDeviceServiceChange(DeviceConverter.toSdkService(service), eventCode, extras);
        } catch (RemoteException e) {
            DmsdpLog.logError(TAG, "onDeviceServiceChange remote exception");
        }
    }
}
