// Stand-in for the vendor framework's com.huawei.android.app.HiTraceId (a trace chain id with
// span and parent span); bytes are the three ids, big-endian.
package com.huawei.android.app;

import java.nio.ByteBuffer;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Null or fewer than 24 bytes leaves all three ids zero; a new id gets only a random positive
 * chain id, with both spans zero.
 */
public class HiTraceId {
    private static final int ID_BYTES = 3 * Long.BYTES;

    private long chainId;

    private long spanId;

    private long parentSpanId;

    public HiTraceId() {
        chainId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }

    public HiTraceId(byte[] bytes) {
        if (bytes != null && bytes.length >= ID_BYTES) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            chainId = buffer.getLong();
            spanId = buffer.getLong();
            parentSpanId = buffer.getLong();
        }
    }

    public byte[] toBytes() {
        return ByteBuffer.allocate(ID_BYTES).putLong(chainId).putLong(spanId).putLong(parentSpanId).array();
    }

    public long getChainId() {
        return chainId;
    }

    public long getSpanId() {
        return spanId;
    }

    public long getParentSpanId() {
        return parentSpanId;
    }

    public void setParentSpanId(long parentSpanId) {
        this.parentSpanId = parentSpanId;
    }

    @Override
    public String toString() {
        return "HiTraceId[" + chainId + ", " + spanId + ", " + parentSpanId + "]";
    }
}
