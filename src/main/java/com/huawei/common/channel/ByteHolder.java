package com.huawei.common.channel;

/**
 * ByteHolder
 * 
 */
public final class ByteHolder {
    /**
     * Both accessors copy the array, so the holder never shares it with callers. length is not
     * updated by setBytes.
     */
    private byte[] bytes;

    /**
     * length
     */
    public int length;

    /**
     * create byteHolder
     */
    public ByteHolder() {
        bytes = new byte[0];
    }

    /**
     * get bytes
     * 
     * @return bytes
     */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * set bytes
     * 
     * @param bytes bytes
     */
    public void setBytes(byte[] bytes) {
        // A null argument throws NullPointerException here.
        this.bytes = bytes.clone();
    }
}
