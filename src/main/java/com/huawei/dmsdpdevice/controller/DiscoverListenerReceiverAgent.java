/*
 * Agent-side hooks for one discovery listener, built from a DiscoverListenerConfig. Found and lost
 * devices are converted to SDK devices and sent to the listener held by the base class. When that
 * listener's binder dies, the discovery of its type is stopped through DMSDPController. Remote
 * call failures are logged and dropped.
 */
package com.huawei.dmsdpdevice.controller;

import android.os.RemoteException;

import com.huawei.common.controller.DiscoverListenerReceiver;
import com.huawei.common.domain.DiscoverListenerConfig;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DeviceConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpsdk.IDiscoverListener;

/**
 * Agent-side discover listener receiver: reports found and lost devices to the app listener and
 * stops the discovery when the listener's binder dies.
 */
public class DiscoverListenerReceiverAgent extends DiscoverListenerReceiver {
    private static final String TAG = "DiscoverListenerReceiverAgent";

    public DiscoverListenerReceiverAgent(DiscoverListenerConfig discoverListenerConfig) {
        super(discoverListenerConfig);
    }

    @Override
    protected void handleBinderDied(int discoverType, IDiscoverListener listener) {
        DmsdpLog.logError(TAG, "binderDied " + Integer.toHexString(System.identityHashCode(listener.asBinder())));
        // The controller gets both the discover type and the dead listener, the same pair an
        // explicit stop call passes.
        DMSDPController.getInstance().stopDiscover(discoverType, listener);
    }

    @Override
    protected void handleDeviceFound(InnerDMSDPDevice device) {
        try {
            listener.onDeviceFound(DeviceConverter.toSdkDevice(device));
        } catch (RemoteException e) {
            // A failed delivery is only logged and never retried, so this listener simply misses
            // that found device.
            DmsdpLog.logError(TAG, "onDeviceFound remote exception");
        }
    }

    @Override
    protected void handleDeviceLost(InnerDMSDPDevice device) {
        try {
            listener.onDeviceLost(DeviceConverter.toSdkDevice(device));
        } catch (RemoteException e) {
            DmsdpLog.logError(TAG, "onDeviceLost remote exception");
        }
    }
}
