/*
 * Immutable carrier of four values set once in the constructor: app, device and service ids plus a
 * buffer id. They are only read back through getters, and nothing checks them for null.
 */
package com.huawei.dmsdp.session.jni.parameter;

/**
 * 原生层回调的虚拟相机帧缓冲结果
 */
public class VirCameraDataResult {
    private String appId;

    private String deviceId;

    private String serviceId;

    private int bufferId;

    /**
     * 构造方法
     *
     * @param appId appId
     * @param deviceId deviceId
     * @param serviceId serviceId
     * @param bufferId bufferId
     */
    public VirCameraDataResult(String appId, String deviceId, String serviceId, int bufferId) {
        this.appId = appId;
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.bufferId = bufferId;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public int getBufferId() {
        return bufferId;
    }
}
