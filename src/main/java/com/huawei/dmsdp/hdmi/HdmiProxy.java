/*
 * Starts and stops the HDMI-backed audio or video service for a device, choosing the video or
 * audio manager by service type and turning the native result code into a callback. Start first
 * prepares the device service through the session manager and stops there on any non-zero result.
 * Stop reports through the callback, then closes the data session for the same device and service
 * ids.
 */
package com.huawei.dmsdp.hdmi;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.capability.CapabilityCallback;
import com.huawei.dmsdp.capability.DeviceCapability;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.Map;

public final class HdmiProxy implements DeviceCapability {
    /**
     * Created once at class load; getInstance returns this object and nothing here replaces it.
     */
    private static HdmiProxy instance = new HdmiProxy();

    public static HdmiProxy getInstance() {
        return instance;
    }

    @Override
    public int start(ServiceInfo serviceInfo, int rpcCode, int capabilityId, Map iSessionCallback
            , CapabilityCallback capabilityCallback) {
        DmsdpLog.logDebug("DVHdmiProxy", "startDeviceServiceByType: start hdmi service");
        // If either argument is null, the method returns -1 and no callback runs.
        if (serviceInfo == null || capabilityCallback == null) {
            return -1;
        } else {
            int preEnableResult = SessionManagerProxy.getInstance().prepareDeviceService(serviceInfo.deviceId, serviceInfo.serviceId, DmsdpUtils.toServiceIndex(serviceInfo.serviceType));
            DmsdpLog.logDebug("DVHdmiProxy", "startDeviceServiceByType: preEnableResult=" + preEnableResult);

            if (preEnableResult != 0) {
                capabilityCallback.onFailure();
                return -1;
            }

            int startResult;
            // Type 131072 takes the video path; every other type, whatever its value, takes the
            // audio path. iSessionCallback is passed on as the property map that the managers read
            // the HDMI source index from.
            if (serviceInfo.serviceType == 131072) {
                startResult = PureVideoManager.getInstance().startPureVideo(serviceInfo, iSessionCallback);
            } else {
                startResult = PureAudioManager.getInstance().startPureAudio(serviceInfo, iSessionCallback);
            }

            if (startResult == 0) {
                capabilityCallback.onReady();
            } else {
                capabilityCallback.onFailure();
            }
            return startResult;
        }
    }

    @Override
    public int stop(ServiceInfo serviceInfo, int rpcCode, int capabilityId, CapabilityCallback capabilityCallback) {
        DmsdpLog.logDebug("DVHdmiProxy", "stopDeviceServiceByType: stop hdmi service");
        if (serviceInfo == null || capabilityCallback == null) {
            return -1;
        } else {
            int stopResult;
            if (serviceInfo.serviceType == 131072) {
                stopResult = PureVideoManager.getInstance().stopPureVideo(serviceInfo);
            } else {
                stopResult = PureAudioManager.getInstance().stopPureAudio(serviceInfo);
            }

            // The callback gets onReady whatever stopResult was, so the native code reaches the
            // caller only as the return value. The data session is closed afterwards in either
            // case.
            capabilityCallback.onReady();
            SessionManagerProxy.getInstance().closeDataSession(serviceInfo.deviceId, serviceInfo.serviceId);
            return stopResult;
        }
    }
}
