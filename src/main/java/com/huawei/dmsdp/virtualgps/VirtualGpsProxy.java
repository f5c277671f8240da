/*
 * Entry point for the GPS device capability. Start prepares the device service through the session
 * manager and, only if that returns 0, hands over to the shared VirtualGpsManager. Stop delegates
 * straight to the manager with a wrapped callback. Null arguments return -1 without touching the
 * callback, and the manager's return value is passed back unchanged.
 */
package com.huawei.dmsdp.virtualgps;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.capability.CapabilityCallback;
import com.huawei.dmsdp.capability.DeviceCapability;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.Map;

public final class VirtualGpsProxy implements DeviceCapability {
    /**
     * Created at class load; nothing here replaces it.
     */
    private static VirtualGpsProxy instance = new VirtualGpsProxy();

    public static VirtualGpsProxy getInstance() {
        return instance;
    }

    @Override
    public int start(ServiceInfo serviceInfo, int rpcCode, int capabilityId, Map iSessionCallback,
                     CapabilityCallback capabilityCallback) {
        DmsdpLog.logInfo("DVGpsProxy", "startDeviceServiceByType: start gps service");
        if (serviceInfo == null || capabilityCallback == null) {
            return -1;
        } else {
            String deviceId = serviceInfo.deviceId;
            String serviceId = serviceInfo.serviceId;
            int serviceType = serviceInfo.serviceType;
            // Preparation must succeed before the manager opens the data session. A failure here
            // reports onFailure and returns -1 without touching manager state.
            if ((SessionManagerProxy.getInstance().prepareDeviceService(deviceId, serviceId
                    , DmsdpUtils.toServiceIndex(serviceType))) != 0) {
                DmsdpLog.logError("DVGpsProxy", "startDeviceServiceByType gpsServicePreEnable error");
                capabilityCallback.onFailure();
                return -1;
            }
            return VirtualGpsManager.VirtualGpsHolder.instance.startVirtualGps(serviceInfo, capabilityCallback);
        }
    }

    @Override
    public int stop(ServiceInfo serviceInfo, int rpcCode, int capabilityId, CapabilityCallback capabilityCallback) {
        final CapabilityCallback capabilityCallbackParam = capabilityCallback;
        final ServiceInfo serviceInfoParam = serviceInfo;
        DmsdpLog.logInfo("DVGpsProxy", "stopDeviceServiceByType: stop gps service");
        if (serviceInfoParam == null || capabilityCallbackParam == null) {
            return -1;
        } else {
            // The wrapper forwards ready to the caller and then closes the data session for the
            // same ids; a failure is only forwarded.
            return VirtualGpsManager.VirtualGpsHolder.instance.stopVirtualGps(serviceInfoParam, new CapabilityCallback() {
                @Override
                public void onReady() {
                    capabilityCallbackParam.onReady();
                    SessionManagerProxy.getInstance().closeDataSession(serviceInfoParam.deviceId,
                            serviceInfoParam.serviceId);
                }

                @Override
                public void onFailure() {
                    capabilityCallbackParam.onFailure();
                }
            });
        }
    }
}
