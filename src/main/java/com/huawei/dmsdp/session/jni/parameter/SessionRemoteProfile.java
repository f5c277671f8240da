package com.huawei.dmsdp.session.jni.parameter;

/**
 * 原生层流通道配置参数对象
 */
public class SessionRemoteProfile {
    /**
     * 媒体类型
     */
    private int type;

    /**
     * 采样率
     */
    private int sampleRate;

    /**
     * 采样比特位
     */
    private int format;

    /**
     * 通道数
     */
    private int channelNum;

    /**
     * SessionRemoteProfile
     *
     * @param type type
     * @param sampleRate sampleRate
     * @param format format
     * @param channelNum channelNum
     */
    public SessionRemoteProfile(int type, int sampleRate, int format, int channelNum) {
        // All four values are stored unchecked, so zero or negative values are accepted here. The
        // setters can change any of them later.
        this.type = type;
        this.sampleRate = sampleRate;
        this.format = format;
        this.channelNum = channelNum;
    }

    /**
     * getType
     *
     * @return type
     */
    public int getType() {
        return type;
    }

    /**
     * getSampleRate
     *
     * @return sampleRate
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * getFormat
     *
     * @return format
     */
    public int getFormat() {
        return format;
    }

    /**
     * getChannelNum
     *
     * @return channelNum
     */
    public int getChannelNum() {
        return channelNum;
    }

    /**
     * setType
     *
     * @param type type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * setSampleRate
     *
     * @param sampleRate sampleRate
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * setFormat
     *
     * @param format format
     */
    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * setChannelNum
     *
     * @param channelNum channelNum
     */
    public void setChannelNum(int channelNum) {
        this.channelNum = channelNum;
    }
}
