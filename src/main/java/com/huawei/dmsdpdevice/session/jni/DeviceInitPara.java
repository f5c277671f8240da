/*
 * Holds the parameters that JniTools.handleFoundDevice receives for a newly found device. Strings
 * default to "" and ints to 0 (channelType by Java default), so fields the caller never sets still
 * reach the native layer as values, not nulls. SessionManagerAgent's data listener sets only mode,
 * both IPs and channelType.
 */
package com.huawei.dmsdpdevice.session.jni;

/**
 * 设备初始化参数类
 *
 */
public class DeviceInitPara {

    /**
     * 本地ip地址
     */
    private String localIp = "";

    /**
     * 远端ip地址
     */
    private String remoteIp = "";

    /**
     * 当前模式
     */
    private int mode = 0;

    /**
     * 端口
     */
    private int port = 0;

    /**
     * 通道类型
     */
    private int channelType;

    /**
     * 设备id
     */
    private String selfDeviceId = "";

    /**
     * 特征标记
     */
    private int featureMark = 0;

    /**
     * 包名
     */
    private String packageName = "";

    /**
     * 业务id号
     */
    private int businessId = 0;

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(final String localIp) {
        this.localIp = localIp;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(final String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(final int channelType) {
        this.channelType = channelType;
    }

    public String getSelfDeviceId() {
        return selfDeviceId;
    }

    public void setSelfDeviceId(final String selfDeviceId) {
        this.selfDeviceId = selfDeviceId;
    }

    public int getFeatureMark() {
        return featureMark;
    }

    public void setFeatureMark(final int featureMark) {
        this.featureMark = featureMark;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(final int businessId) {
        this.businessId = businessId;
    }

    /**
     * add feature
     *
     * @param mark feature
     */
    public void addFeature(final int mark) {
        // Sets bits without clearing any. For example a mark of 1 followed by addFeature(4) gives
        // 5, and adding a bit that is already set changes nothing.
        this.featureMark = this.featureMark | mark;
    }

    @Override
    public String toString() {
        // channelType, selfDeviceId and businessId are left out of this text, and both IPs appear
        // unmasked.
        return "DeviceInitPara{" +
                "localIp='" + localIp + '\'' +
                ", remoteIp='" + remoteIp + '\'' +
                ", mode=" + mode +
                ", port=" + port +
                ", featureMark=" + featureMark +
                ", packageName=" + packageName +
                '}';
    }
}
