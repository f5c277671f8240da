package com.huawei.dmsdp.capability;

import com.huawei.common.domain.ServiceInfo;

import java.util.Map;

/**
 * 接口定义
 * 包含能力的开启与停止，需要各个能力自己进行实现
 */
public interface DeviceCapability {
    /**
     * 能力开启插口
     *
     * @param device 需要传输的设备信息
     * @param type   需要开启的能力类型
     * @param mode   参数类型
     * @param params 能力开启参数
     * @param cb     操作回调
     * @return 操作执行结果
     */
    int start(ServiceInfo device, int type, int mode, Map params, CapabilityCallback cb);

    /**
     * 能力停止插口
     *
     * @param device 需要传输的设备信息
     * @param type   需要停止的能力类型
     * @param mode   参数类型
     * @param cb     操作回调
     * @return 操作执行结果
     */
    int stop(ServiceInfo device, int type, int mode, CapabilityCallback cb);

    /**
     * 能力更新插口
     *
     * @param device 需要传输的设备信息
     * @param type   需要更新的能力类型
     * @param mode   参数类型
     * @return 操作执行结果，默认返回-1
     */
    default int update(ServiceInfo device, int type, int mode) {
        // Capabilities that do not override update always report -1, so callers cannot tell an
        // unsupported update from a failed one.
        return -1;
    }
}
