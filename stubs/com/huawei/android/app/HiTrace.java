// Stand-in for the vendor framework's com.huawei.android.app.HiTrace (distributed tracing):
// holds the current thread's trace id; trace points go to the log.
package com.huawei.android.app;

import android.util.Log;

public class HiTrace {
    private static final ThreadLocal<HiTraceId> CURRENT = new ThreadLocal<>();

    public static void setId(HiTraceId id) {
        CURRENT.set(id);
    }

    public static void clearId() {
        CURRENT.remove();
    }

    public static void tracePoint(int level, HiTraceId id, String message) {
        Log.println(Log.INFO, "HiTrace", level + " " + id + " " + message);
    }
}
