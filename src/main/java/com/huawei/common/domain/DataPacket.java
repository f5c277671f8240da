package com.huawei.common.domain;

import java.nio.ByteBuffer;

/**
 * Data packet
 *
 */

public final class DataPacket {
    public ByteBuffer buffer;
    public long timestamp;

    /**
     * Set data buffer
     *
     * @param data byte array
     */
    public final void setBuffer(byte[] data) {
        // wrap shares the array rather than copying it, so later writes to data appear in buffer.
        // A null array throws.
        buffer = ByteBuffer.wrap(data);
    }
}
