/*
 * Hands each trusted device that DmProxy.checkDevice finds to the DeviceManagementDiscover that
 * owns the given handler, where addDevice checks its sink capability.
 */
package com.huawei.dmsdp.discover;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdp.util.dm.DmProxy;

final class TrustedDeviceCallback implements DmProxy.DeviceFoundCallback {
    final DeviceManagementDiscover.DiscoverHandler discoverHandler;

    TrustedDeviceCallback(DeviceManagementDiscover.DiscoverHandler discoverHandler) {
        this.discoverHandler = discoverHandler;
    }

    @Override
    public void onDeviceFound(InnerDMSDPDevice deviceInfo) {
        // addDevice is synchronized and deduplicates by deviceId, so repeated reports of the same
        // device in one session are harmless.
        discoverHandler.getDiscover().addDevice(deviceInfo);
    }
}
