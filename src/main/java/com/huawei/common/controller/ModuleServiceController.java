package com.huawei.common.controller;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;

/**
 * Module Service controller
 *
 */

public interface ModuleServiceController {
    /**
     * start service
     *
     */
    int startModuleService(ServiceInfo service, int businessId);

    /**
     * stop service
     *
     */
    int stopModuleService(ServiceInfo service, int businessId);

    /**
     * request service
     *
     */
    int requestModuleService(InnerDMSDPDevice device, int businessId);

    /**
     * pause service
     *
     */
    int pauseModuleService(ServiceInfo service, int businessId);

    /**
     * resume service
     *
     */
    int resumeModuleService(ServiceInfo service, int businessId);

}
