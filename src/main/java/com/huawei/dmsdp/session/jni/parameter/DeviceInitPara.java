/*
 * Holds device setup values for a device link: addresses, port, mode, channel type, business id,
 * own device id and a feature bit mask. SessionJniTools.handleFoundDevice accepts it as input.
 * Every field starts at a defined default, and features can be accumulated bit by bit.
 */
package com.huawei.dmsdp.session.jni.parameter;

/**
 * Device初始化信息结构体
 */
public class DeviceInitPara {
    /**
     * 本地ip
     */
    private String localIp;

    /**
     * 远端ip
     */
    private String remoteIp;

    /**
     * 模式
     */
    private int mode;

    /**
     * 端口号
     */
    private int port;

    /**
     * 通道方式
     */
    private int channelType;

    /**
     * 业务类型
     */
    private int businessId;

    /**
     * 本机的身份标识
     */
    private String selfDeviceId;

    /**
     * Device的特征标记
     */
    private int featureMark;

    /**
     * 构造函数
     */
    public DeviceInitPara() {
        // Every field gets a default here, so strings start empty instead of null.
        init();
    }

    /**
     * 初始化方法
     */
    private void init() {
        this.localIp = "";
        this.remoteIp = "";
        this.mode = 0;
        this.port = 0;
        this.channelType = 0;
        // businessId defaults to -1. It is the only numeric field whose default is not 0.
        this.businessId = -1;
        this.selfDeviceId = "";
        this.featureMark = 0;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public String getSelfDeviceId() {
        return selfDeviceId;
    }

    public void setSelfDeviceId(String selfDeviceId) {
        this.selfDeviceId = selfDeviceId;
    }

    public int getFeatureMark() {
        return featureMark;
    }

    public void setFeatureMark(int featureMark) {
        this.featureMark = featureMark;
    }

    /**
     * Sets bits without clearing any. With featureMark 0b001, addFeature(0b100) gives 0b101, and
     * repeating it changes nothing. Only setFeatureMark can remove bits.
     */
    public void addFeature(int feature) {
        this.featureMark |= feature;
    }

    @Override
    public String toString() {
        // Prints only mode, channelType and featureMark. IPs, port, businessId and selfDeviceId do
        // not appear in the output.
        return "DeviceInitPara{, mode="
            + mode
            + ", channelType="
            + channelType
            + ", featureMark="
            + featureMark
            + '}';
    }
}
