/*
 * Static entry points that start or stop camera capture for a device by delegating to the
 * LocalAppManager singleton. openCamera looks up the callback registered for the deviceId and
 * installs it as the manager's active callback before starting video. Because of this, startVideo
 * and any later stopVideo talk to that device. closeCamera uses whatever callback is currently
 * active.
 */
package com.huawei.dmsdp.localapp;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpsdk.localapp.IDeviceCallback;

public final class LocalAppController {
    private static final String LOCAL_APP_CONTROLLER = "LocalAppController";
    private static LocalAppController instance;

    private LocalAppController() {
        DmsdpLog.logDebug(LOCAL_APP_CONTROLLER, "init LocalAppController");
    }

    public static synchronized LocalAppController getInstance() {
        if (instance == null) {
            instance = new LocalAppController();
        }

        return instance;
    }

    /**
     * open the camera
     *
     * @param deviceId  device id
     * @param serviceId service id
     * @return errno
     */
    public static int openCamera(String deviceId, String serviceId) {
        DmsdpLog.logDebug(LOCAL_APP_CONTROLLER, "LocalAppController openCamera serviceId: " + DmsdpUtils.maskSensitive(serviceId));

        IDeviceCallback deviceCallback = LocalAppManager.getInstance().callbackMap.get(deviceId);

        // This overwrites the previously active callback. For an unregistered deviceId the lookup
        // yields null, and startVideo then returns -1 without attempting capture.
        LocalAppManager.getInstance().deviceCallback = deviceCallback;

        return LocalAppManager.getInstance().startVideo(deviceId, serviceId);
    }

    /**
     * close the camera
     *
     * @param deviceId  device id
     * @param serviceId service id
     * @return errno
     */
    public static int closeCamera(String deviceId, String serviceId) {
        DmsdpLog.logDebug(LOCAL_APP_CONTROLLER, "LocalAppController closeCamera serviceId: " + DmsdpUtils.maskSensitive(serviceId));

        return LocalAppManager.getInstance().stopVideo(deviceId, serviceId);
    }
}
