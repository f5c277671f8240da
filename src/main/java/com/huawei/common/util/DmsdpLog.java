package com.huawei.common.util;

import android.util.Log;

/**
 *
 * <h3 class="en">Logger</h3>
 * <h3 class="zh">日志</h3>
 *
 * <p class="en">Unified log output</p>
 * <p class="zh">统一日志输出类</p>
 *
 */
public final class DmsdpLog {

    /**
     * Error level logging
     *
     * @param tag String
     * @param msg String
     */
    public static void logError(String tag, String msg) {
        // Every level logs under the single tag "DMSDP". The caller's tag becomes a message
        // prefix, as in "Converter:parse camera info json data exception".
        Log.e("DMSDP", tag + ":" + msg);
    }

    /**
     * Error level logging with Throwable
     *
     * @param tag String
     * @param msg String
     * @param tr Throwable
     */
    public static void logErrorWithException(String tag, String msg, Throwable tr) {
        // Android's Log appends the throwable's stack trace after the message.
        Log.e("DMSDP", tag + ":" + msg, tr);
    }

    /**
     * Warning level logging
     *
     * @param tag String
     * @param msg String
     */
    public static void logWarning(String tag, String msg) {
        Log.w("DMSDP", tag + ":" + msg);
    }

    /**
     * Info level logging
     *
     * @param tag String
     * @param msg String
     */
    public static void logInfo(String tag, String msg) {
        Log.i("DMSDP", tag + ":" + msg);
    }

    /**
     * Debug level logging
     *
     * @param tag String
     * @param msg String
     */
    public static void logDebug(String tag, String msg) {
        Log.d("DMSDP", tag + ":" + msg);
    }
}
