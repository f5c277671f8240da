/*
 * Module service controller for the full virtual modem. Each call first checks the feature switch,
 * then uses prop to pick a target: prop 0 goes to VirtualModemFull and any other value goes to
 * VirtualModemFullAgent. Start and stop first ask the chosen target whether it is ready and return
 * -1 when it is not. Otherwise they pass through the target's own result code. Pause and resume do
 * nothing and report 0.
 */
package com.huawei.feature.modem;

import android.text.TextUtils;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.common.controller.ModuleServiceController;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;

public class VirtualModemDVServiceModule implements ModuleServiceController {
    private static final String TAG = "IDVServiceModule_VirtualModemFullService";
    /**
     * Read once at class load with a default of false; when false, request, start and stop all
     * return -1 at once.
     */
    private static final boolean IS_IN_FEATURE_VIRTUAL_MODEM_FULL =
            SystemPropertiesEx.getBoolean("hw_sc.virtual_modem_switch", false);

    /**
     * Returns 0 only when the chosen target accepts the device, and -1 when the switch is off, the
     * id is null or empty, or the target refuses.
     */
    @Override
    public int requestModuleService(InnerDMSDPDevice innerDMSDPDevice, int prop) {
        DmsdpLog.logError(TAG, "requestModuleService to isVirtualModemFullServiceReady prop is" + prop);
        if (!IS_IN_FEATURE_VIRTUAL_MODEM_FULL) {
            return -1;
        }
        // The null test comes first so that the check never touches a missing id.
        if (innerDMSDPDevice.deviceId == null || TextUtils.isEmpty(innerDMSDPDevice.deviceId)) {
            return -1;
        }
        // prop 0 selects VirtualModemFull, and any other value, such as 1, selects
        // VirtualModemFullAgent.
        if (prop == 0) {
            if (VirtualModemFull.getInstance().requestNativeService(innerDMSDPDevice)) {
                DmsdpLog.logError(TAG, "requestModuleService Proxy is service ready!");
                return 0;
            }
        } else if (VirtualModemFullAgent.getInstance().requestNativeService(innerDMSDPDevice)) {
            DmsdpLog.logError(TAG, "requestModuleService Agent is service ready!");
            return 0;
        }
        return -1;
    }

    @Override
    public int startModuleService(ServiceInfo serviceInfo, int prop) {
        DmsdpLog.logError(TAG, "startModuleService to startVirtualModemFullService prop is " + prop);
        if (!IS_IN_FEATURE_VIRTUAL_MODEM_FULL) {
            return -1;
        }
        int result;
        // Readiness is checked before starting, so a target that is not ready returns -1 without
        // being asked to start.
        if (prop == 0) {
            if (!VirtualModemFull.getInstance().isVirtualModemFullServiceReady()) {
                DmsdpLog.logError(TAG, "startModemServiceFull is service ready fail error");
                return -1;
            }
            result = VirtualModemFull.getInstance().startVirtualModemFullService(serviceInfo);
        } else {
            if (!VirtualModemFullAgent.getInstance().isVirtualModemFullServiceReady()) {
                DmsdpLog.logError(TAG, "startModemServiceFull is service ready fail error");
                return -1;
            }
            result = VirtualModemFullAgent.getInstance().startVirtualModemFullService(serviceInfo);
        }
        if (result != 0) {
            DmsdpLog.logDebug(TAG, "startDeviceServiceByType: startModemServiceFull fail");
        }
        return result;
    }

    @Override
    public int stopModuleService(ServiceInfo serviceInfo, int prop) {
        if (!IS_IN_FEATURE_VIRTUAL_MODEM_FULL) {
            return -1;
        }
        // Stays 0 when property 1041 is absent or is not an Integer; an Integer value such as 3 is
        // passed to the stop call.
        int modemIdSet = 0;
        Object property = serviceInfo.getProperty(1041);
        if (property != null && property instanceof Integer) {
            modemIdSet = (int) property;
        }
        // The modem id set is read before this check, but it is only used when the device id is
        // present.
        if (serviceInfo.deviceId == null || TextUtils.isEmpty(serviceInfo.deviceId)) {
            return -1;
        }
        DmsdpLog.logError(TAG, "stopModuleService to stopVirtualModemFullService prop is " + prop);
        int result;
        if (prop == 0) {
            if (!VirtualModemFull.getInstance().isVirtualModemFullServiceReady()) {
                DmsdpLog.logError(TAG, "stopModemServiceFull is not ready");
                return -1;
            }
            // The result comes from the target unchanged; anything other than 0 is only logged and
            // then returned.
            result = VirtualModemFull.getInstance().stopVirtualModemFullService(serviceInfo.deviceId, modemIdSet);
        } else {
            if (!VirtualModemFullAgent.getInstance().isVirtualModemFullServiceReady()) {
                DmsdpLog.logError(TAG, "stopModemServiceFullAgent is not ready");
                return -1;
            }
            result = VirtualModemFullAgent.getInstance().stopVirtualModemFullService(serviceInfo.deviceId, modemIdSet);
        }
        if (result != 0) {
            DmsdpLog.logDebug(TAG, "startDeviceServiceByType: stopVirtualModemFullService fail");
        }
        return result;
    }

    /**
     * Pause and resume always return 0 without contacting either target.
     */
    @Override
    public int pauseModuleService(ServiceInfo serviceInfo, int prop) {
        return 0;
    }

    @Override
    public int resumeModuleService(ServiceInfo serviceInfo, int prop) {
        return 0;
    }
}
