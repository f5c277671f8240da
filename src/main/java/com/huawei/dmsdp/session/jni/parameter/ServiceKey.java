package com.huawei.dmsdp.session.jni.parameter;

/**
 * 原生层和应用层服务级别的服务标识
 */
public class ServiceKey {
    /**
     * 设备标识
     */
    private String deviceId;

    /**
     * 服务标识
     */
    private String serviceId;

    /**
     * 服务类型
     */
    private int serviceType;

    /**
     * 构造方法
     *
     * @param deviceId deviceId
     * @param serviceId serviceId
     * @param serviceType serviceType
     */
    public ServiceKey(String deviceId, String serviceId, int serviceType) {
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.serviceType = serviceType;
    }

    /**
     * getDeviceId
     *
     * @return deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * getServiceId
     *
     * @return serviceId
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * getServiceType
     *
     * @return serviceType
     */
    public int getServiceType() {
        return serviceType;
    }
}
