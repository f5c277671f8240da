package com.huawei.dmsdp.hdmi;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.dmsdp.capability.ServiceController;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.util.DmsdpUtils;

public class HdmiUtilJni {

    static {
        // Runs once, when the class is first used; if the library cannot be loaded, class
        // initialization fails and no method here can be called.
        System.loadLibrary("dmsdphdmi");
    }

    private HdmiUtilJni() {
    }

    /**
     * startPureVideoService.
     *
     * @param deviceId deviceId
     * @param serviceId serviceId
     * @param index HDMI index
     * @return result code, 0 on success
     */
    public static native int startPureVideoService(String deviceId, String serviceId, int index);

    /**
     * stopPureVideoService.
     *
     * @param deviceId deviceId
     * @param serviceId serviceId
     * @return result code
     */
    public static native int stopPureVideoService(String deviceId, String serviceId);

    /**
     * start pure audio service.
     *
     * @param deviceId deviceId
     * @param serviceId serviceId
     * @param index HDMI index
     * @return result code, 0 on success
     */
    public static native int startPureAudioService(String deviceId, String serviceId, int index);

    /**
     * stop pure audio service.
     *
     * @param deviceId deviceId
     * @param serviceId serviceId
     * @return result code
     */
    public static native int stopPureAudioService(String deviceId, String serviceId);

    /**
     * Handles a service state notification for the given service type.
     *
     * @param index index
     * @param state state
     */
    public static void notifyServiceStateCallback(int index, int state) {
        // post runnable to the handler and process the service data.
        DmsdpUtils.getHandler().post(() -> {
            // Every listed service whose type equals index is stopped, so no match means nothing
            // happens and several matches stop them all.
            for (ServiceInfo serviceInfo : ProfileManager.getInstance().getServiceList()) {
                // get the service by the index
                if (serviceInfo.serviceType == index) {
                    // stop the specified service
                    ServiceController.InstanceHolder.getInstance().stopService(serviceInfo, 0, 4);
                }
            }
        });
    }
}
