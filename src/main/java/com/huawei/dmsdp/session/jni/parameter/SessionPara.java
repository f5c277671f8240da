package com.huawei.dmsdp.session.jni.parameter;

/**
 * 媒体流ID定义
 */
public class SessionPara {
    /**
     * 设备id
     */
    private String deviceId;

    /**
     * 服务id
     */
    private String serviceId;

    /**
     * 会话id
     */
    private int sessionId;

    /**
     * 构造函数
     *
     * @param deviceId deviceId
     * @param serviceId serviceId
     * @param sessionId sessionId
     */
    public SessionPara(String deviceId, String serviceId, int sessionId) {
        // Values are stored as given, with no checks, so null ids are accepted. The setters change
        // this object in place after construction.
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.sessionId = sessionId;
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
     * getSessionId
     *
     * @return sessionId
     */
    public int getSessionId() {
        return sessionId;
    }

    /**
     * setDeviceId
     *
     * @param deviceId deviceId
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * setServiceId
     *
     * @param serviceId serviceId
     */
    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * setSessionId
     *
     * @param sessionId sessionId
     */
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
