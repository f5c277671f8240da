/*
 * Adapts camera service lifecycle calls to the camera library. Start and stop forward the service
 * id to CameraHandler.confirmOpenCamera with true or false. Request, pause and resume do no camera
 * work, and every method returns 0.
 */
package com.huawei.dmsdpdevice.camera;

import com.huawei.common.controller.ModuleServiceController;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;

public final class CameraModuleManager implements ModuleServiceController {

    private CameraModuleManager() {
        DmsdpLog.logDebug("VCameraManager", "VCameraManager init");
    }

    @Override
    public int requestModuleService(InnerDMSDPDevice targetDevice, int sessionId) {
        return 0;
    }

    @Override
    public int startModuleService(ServiceInfo mService, int sessionId) {
        // confirmOpenCamera drops the first seven characters of the id, which is the "Camera_"
        // prefix that queryCameraAbility adds, so "Camera_0" reaches AndroidCamera2Handler as "0".
        // A null id, or one shorter than seven characters, is ignored.
        CameraHandler.confirmOpenCamera(mService.serviceId, true);
        return 0;
    }

    @Override
    public int stopModuleService(ServiceInfo mService, int sessionId) {
        CameraHandler.confirmOpenCamera(mService.serviceId, false);
        return 0;
    }

    @Override
    public int pauseModuleService(ServiceInfo mService, int sessionId) {
        DmsdpLog.logWarning("VCameraManager", "updateDeviceServiceByType: pause action ");
        return 0;
    }

    @Override
    public int resumeModuleService(ServiceInfo mService, int sessionId) {
        DmsdpLog.logWarning("VCameraManager", "updateDeviceServiceByType: resume action ");
        return 0;
    }

    public static final class SingletonHolder {

        /**
         * Built when SingletonHolder is first initialized, on the first getInstance call; class
         * initialization runs once, so there is a single instance.
         */
        private final static CameraModuleManager INSTANCE = new CameraModuleManager();

        public static CameraModuleManager getInstance() {
            return INSTANCE;
        }
    }
}
