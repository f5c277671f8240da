/*
 * Copies a discover listener configuration into its own fields and serves as that listener's
 * binder death recipient. It turns death, device-found and device-lost calls into abstract handler
 * calls for subclasses.
 */
package com.huawei.common.controller;

import android.os.IBinder;

import com.huawei.common.domain.DiscoverListenerConfig;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdpsdk.IDiscoverListener;

/**
 * DiscoverListener
 *
 */

public abstract class DiscoverListenerReceiver implements IBinder.DeathRecipient {
    public final int businessId;
    public final IDiscoverListener listener;
    public int discoverType;
    public int channelType;
    public int filterType;

    /**
     * The fields are copied once, so later edits to the config object do not reach this receiver;
     * a null config throws NullPointerException.
     */
    public DiscoverListenerReceiver(DiscoverListenerConfig discoverListenerConfig) {
        businessId = discoverListenerConfig.businessId;
        listener = discoverListenerConfig.listener;
        discoverType = discoverListenerConfig.discoverType;
        filterType = discoverListenerConfig.filterType;
        channelType = discoverListenerConfig.channelType;
    }

    /**
     * Passes the current discoverType, which may have been reassigned since construction.
     */
    @Override
    public void binderDied() {
        handleBinderDied(discoverType, listener);
    }

    protected abstract void handleBinderDied(int discoverType, IDiscoverListener listener);

    public final void onDeviceFound(InnerDMSDPDevice device) {
        handleDeviceFound(device);
    }

    protected abstract void handleDeviceFound(InnerDMSDPDevice device);

    public final void onDeviceLost(InnerDMSDPDevice device) {
        handleDeviceLost(device);
    }

    protected abstract void handleDeviceLost(InnerDMSDPDevice device);
}
