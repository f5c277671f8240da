/*
 * Connects the audio module to the generic ModuleServiceController calls. Start and stop call
 * confirmAudioRecord on the VirtualAudioProxy singleton with true and false. Pause and resume only
 * log a warning, and request does nothing. Every method ignores its arguments and returns 0. The
 * single instance comes from InstanceHolder.
 */
package com.huawei.dmsdpdevice.audio;

import com.huawei.common.controller.ModuleServiceController;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.audio.manage.VirtualAudioProxy;

/**
 * Adaptation Layer for Audio Module
 */
public final class AudioModuleService implements ModuleServiceController {

    /**
     * Private, so InstanceHolder creates the only instance.
     */
    private AudioModuleService() {
        DmsdpLog.logDebug("VAudioManager", "VAudioManager init");
    }

    @Override
    public int startModuleService(ServiceInfo serviceInfo, int deviceType) {
        // The arguments are unused, so every start has the same effect whatever the service or
        // device type.
        VirtualAudioProxy.getInstance().confirmAudioRecord(true);
        return 0;
    }

    @Override
    public int stopModuleService(ServiceInfo serviceInfo, int deviceType) {
        VirtualAudioProxy.getInstance().confirmAudioRecord(false);
        return 0;
    }

    @Override
    public int pauseModuleService(ServiceInfo serviceInfo, int deviceType) {
        DmsdpLog.logWarning("VAudioManager", "updateDeviceServiceByType: pause action ");
        return 0;
    }

    @Override
    public int resumeModuleService(ServiceInfo serviceInfo, int deviceType) {
        DmsdpLog.logWarning("VAudioManager", "updateDeviceServiceByType: resume action ");
        return 0;
    }

    @Override
    public int requestModuleService(InnerDMSDPDevice innerDMSDPDevice, int deviceType) {
        return 0;
    }

    /**
     * The JVM initializes the holder class once, on its first use, so the instance is created
     * lazily and exactly once without explicit locking.
     */
    public static final class InstanceHolder {
        public static AudioModuleService getInstance() {
            return instance;
        }

        private static final AudioModuleService instance = new AudioModuleService();
    }
}
