package com.huawei.dmsdp.session.jni.parameter;

/**
 * 原生层Media媒体数据对象
 */
public class SessionRemoteBuffer {
    /**
     * buffer 类型
     */
    private int type;

    /**
     * buffer 类型使用标志
     */
    private int usage;

    /**
     * buffer data
     */
    private byte[] data;

    /**
     * buffer len
     */
    private int len;

    /**
     * SessionRemoteBuffer
     *
     * @param type type
     * @param usage usage
     * @param data data
     * @param len len
     */

    public SessionRemoteBuffer(int type, int usage, byte[] data, int len) {
        this.type = type;
        this.usage = usage;
        // The array is copied, so a null data throws NullPointerException. len is stored
        // separately and is not checked against data.length. For example, a 10-byte array can
        // carry len 4, and setData does not update len.
        this.data = data.clone();
        this.len = len;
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
     * getLen
     *
     * @return len
     */
    public int getLen() {
        return len;
    }

    /**
     * getUsage
     *
     * @return usage
     */
    public int getUsage() {
        return usage;
    }

    /**
     * getData
     *
     * @return data
     */
    public byte[] getData() {
        // Each call returns a fresh copy, so callers cannot change the stored buffer through it.
        return data.clone();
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
     * setLen
     *
     * @param len len
     */
    public void setLen(int len) {
        this.len = len;
    }

    /**
     * setUsage
     *
     * @param usage usage
     */
    public void setUsage(int usage) {
        this.usage = usage;
    }

    /**
     * setData
     *
     * @param data data
     */
    public void setData(byte[] data) {
        this.data = data.clone();
    }
}
