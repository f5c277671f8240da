/*
 * Holds a fixed-size byte array tagged with a content type, plus a count of how many bytes a
 * writer has filled in; release drops the array and resets the tag and size.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.buffer;

/**
 * 字节流缓冲区
 *
 */
public class ByteBuf {
    /**
     * 未知内容类型
     */
    public static final int TAG_UNKNOWN = -1;

    private int mTag = TAG_UNKNOWN;

    private int mSize = 0;

    private byte[] mArray = null;

    /**
     * Kept apart from mSize because the array may be only partly filled.
     */
    private int mDataLen = 0;

    public ByteBuf(int tag, int size) {
        mTag = tag;
        // A size of zero or less leaves the array null and the size 0.
        if (size <= 0) {
            return;
        }
        mSize = size;
        allocArray();
    }

    private void allocArray() {
        mArray = new byte[mSize];
    }

    /**
     * 获取内容类型
     *
     * @return 内容类型
     */
    public int getTag() {
        return mTag;
    }

    /**
     * 获取缓存数组
     *
     * @return 数据缓存
     */
    public byte[] array() {
        return mArray;
    }

    /**
     * 返回缓冲区大小
     *
     * @return 缓冲区大小
     */
    public int size() {
        return mSize;
    }

    /**
     * 返回已经写入了数据的大小
     *
     * @return 数据大小
     */
    public int getDataLen() {
        return mDataLen;
    }

    /**
     * 设置被写入数据的大小
     *
     * @param dataLen 数据大小
     */
    public void setDataLen(int dataLen) {
        this.mDataLen = dataLen;
    }

    /**
     * 释放动态分配的内存
     */
    public void release() {
        // After this, array() returns null and getTag returns TAG_UNKNOWN.
        mTag = TAG_UNKNOWN;
        mSize = 0;
        mArray = null;
    }
}
