package com.huawei.dmsdp.session.jni.parameter;

/**
 * 原生层和应用层设备级别数据传输通道对象
 */
public class SessionDeviceData {
    /**
     * 业务对端模块标识
     */
    private int peerModule;

    /**
     * 业务数据类型
     */
    private int type;

    /**
     * 业务数据
     */
    private byte[] data;

    /**
     * 构造方法
     */
    public SessionDeviceData() {
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // data is left null here, so getData throws NullPointerException until setData has been
        // called.
        this.peerModule = 0;
        this.type = 0;
    }

    /**
     * 获取peerModule
     *
     * @return peerModule
     */
    public int getPeerModule() {
        return peerModule;
    }

    /**
     * 设置peerModule
     *
     * @param peerModule peerModule
     */
    public void setPeerModule(int peerModule) {
        this.peerModule = peerModule;
    }

    /**
     * 获取消息type
     *
     * @return type
     */
    public int getType() {
        return type;
    }

    /**
     * 设置消息type
     *
     * @param type type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * 获取数据
     *
     * @return data
     */
    public byte[] getData() {
        // This returns a copy, so changes made by the caller do not reach the stored bytes.
        return data.clone();
    }

    /**
     * 设置数据
     *
     * @param data data
     */
    public void setData(byte[] data) {
        // This stores a copy of the caller's array, and a null argument throws
        // NullPointerException.
        this.data = data.clone();
    }
}
