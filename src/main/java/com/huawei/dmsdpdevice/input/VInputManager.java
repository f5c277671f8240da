/*
 * Connects the virtual mouse and keyboard feature to the module service interface. Start hands the
 * service info to VirtualMouseKeyboardManager and registers that manager for data under id 10.
 * Stop stops the feature and removes that listener. Pause, resume and request do nothing except
 * return 0. The single instance comes from VInputManagerHolder.
 */
package com.huawei.dmsdpdevice.input;

import com.huawei.common.controller.ModuleServiceController;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.feature.input.VirtualMouseKeyboardManager;

/**
 * VInputManager
 *
 */
public final class VInputManager implements ModuleServiceController {
    private static final String TAG = "VInputManager";

    private VInputManager() {
        DmsdpLog.logDebug(TAG, "VInputManager init");
    }

    /**
     * @param serviceInfo ServiceInfo
     * @param controlType controlType
     * @return 0
     */
    @Override
    public int startModuleService(final ServiceInfo serviceInfo, final int controlType) {
        // The feature is started before its data listener is registered; stopModuleService undoes
        // both steps.
        VirtualMouseKeyboardManager.getInstance().startService(serviceInfo);
        SessionManagerAgent.getInstance().registerDeviceDataListener(10,
                VirtualMouseKeyboardManager.getInstance());
        return 0;
    }

    /**
     * @param serviceInfo ServiceInfo
     * @param controlType controlType
     * @return 0
     */
    @Override
    public int stopModuleService(final ServiceInfo serviceInfo, final int controlType) {
        // The serviceInfo and controlType arguments are ignored, and stopService always receives
        // 0.
        VirtualMouseKeyboardManager.getInstance().stopService(0);
        SessionManagerAgent.getInstance().unregisterDeviceDataListener(10);
        return 0;
    }

    /**
     * @param serviceInfo ServiceInfo
     * @param controlType controlType
     * @return 0
     */
    @Override
    public int pauseModuleService(final ServiceInfo serviceInfo, final int controlType) {
        // Pause and resume only log a warning, so the input service keeps running and stays
        // registered.
        DmsdpLog.logWarning(TAG, "updateDeviceServiceByType: pause action ");
        return 0;
    }

    /**
     * @param serviceInfo ServiceInfo
     * @param controlType controlType
     * @return 0
     */
    @Override
    public int resumeModuleService(final ServiceInfo serviceInfo, final int controlType) {
        DmsdpLog.logWarning(TAG, "updateDeviceServiceByType: resume action ");
        return 0;
    }

    /**
     * @param device InnerDMSDPDevice
     * @param businessId businessId
     * @return 0
     */
    @Override
    public int requestModuleService(InnerDMSDPDevice device, int businessId) {
        return 0;
    }

    public static final class VInputManagerHolder {
        /**
         * Created when VInputManagerHolder is first used, once, with JVM class initialization
         * handling concurrent first calls.
         */
        private static final VInputManager INSTANCE = new VInputManager();

        public static VInputManager getInstance() {
            return INSTANCE;
        }
    }
}
