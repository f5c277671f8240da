/*
 * Adapts the platform HiTrace API to the HitraceWrapperBase methods around one HiTraceId held per
 * instance. A wrapper is either created fresh or rebuilt from the bytes getTraceid produced, so an
 * id can be stored and restored. startTrace makes the held id the current trace id, tracelog
 * records points against it, and endTrace clears the current id.
 */
package com.huawei.common.util.dfx;

import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;

/**
 * This is HitraceWrapper class.
 */
public class HitraceWrapper extends HitraceWrapperBase {
    private HiTraceId mHitraceId;
    public HitraceWrapper() {
        mHitraceId = new HiTraceId();
    }

    public HitraceWrapper(byte[] bytes) {
        mHitraceId = new HiTraceId(bytes);
    }

    @Override
    public void startTrace() {
        HiTrace.setId(mHitraceId);
    }

    @Override
    public void endTrace() {
        // The current id is cleared rather than set back to an earlier one, so nested start and
        // end pairs do not stack.
        HiTrace.clearId();
    }

    @Override
    public byte[] getTraceid() {
        return mHitraceId.toBytes();
    }

    @Override
    public void tracelog(int level, String tag, String message) {
        HiTrace.tracePoint(level, mHitraceId, message);
    }

    @Override
    public void refreshTraceid(long spanId) {
        mHitraceId.setParentSpanId(spanId);
    }

    @Override
    public long getSpanid() {
        return mHitraceId.getSpanId();
    }

    @Override
    public void setTraceid(byte[] bytes, String callerid) {
    }

    @Override
    public String traceidToString() {
        // Produces chain, span and parent span in brackets. For example, chain 12, span 34 and
        // parent 0 give [12, 34, 0].
        StringBuilder traceid = new StringBuilder();

        traceid.append("[");
        traceid.append(mHitraceId.getChainId());
        traceid.append(", ");
        traceid.append(mHitraceId.getSpanId());
        traceid.append(", ");
        traceid.append(mHitraceId.getParentSpanId());
        traceid.append("]");

        return traceid.toString();
    }

    @Override
    public String toString() {
        return mHitraceId.toString();
    }

    public long getChainId() {
        return mHitraceId.getChainId();
    }
}
