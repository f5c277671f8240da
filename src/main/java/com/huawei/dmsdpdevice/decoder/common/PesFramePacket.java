package com.huawei.dmsdpdevice.decoder.common;

import java.nio.ByteBuffer;

/**
 * One encoded frame and its timestamp. The payload wraps the given array without copying.
 * getPayloads returns that same array, so changes by the caller show up in the packet.
 */
public class PesFramePacket  {

    private ByteBuffer mPayloads;

    private long mTimestamp;

    /**
     * Constructor
     *
     * @param src src
     * @param tp  tp
     */
    public PesFramePacket(byte[] src, long tp) {
        this.mPayloads = ByteBuffer.wrap(src);
        this.mTimestamp = tp;
    }

    /**
     * getPayloads
     *
     * @return byte[]
     */
    public byte[] getPayloads() {
        return mPayloads.array();
    }

    /**
     * setPayloads
     *
     * @param payloads payloads
     */
    public void setPayloads(byte[] payloads) {
        this.mPayloads = ByteBuffer.wrap(payloads);
    }

    /**
     * getTimestamp
     *
     * @return long
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * setTimestamp
     *
     * @param tp tp
     */
    public void setTimestamp(long tp) {
        this.mTimestamp = tp;
    }

}
