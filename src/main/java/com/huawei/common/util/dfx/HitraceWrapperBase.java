/*
 * Abstract tracing contract with no behavior: subclasses start and end traces, expose the trace id
 * as bytes or text, refresh span ids and log by level.
 */
package com.huawei.common.util.dfx;

/**
 * This is HitraceWrapperBase class.
 */
public abstract class HitraceWrapperBase {
    public abstract void startTrace();

    public abstract void endTrace();

    public abstract byte[] getTraceid();

    public abstract void tracelog(int level, String tag, String message);

    public abstract void refreshTraceid(long spanId);

    public abstract long getSpanid();

    public abstract void setTraceid(byte[] bytes, String callerid);

    public abstract String traceidToString();
}
