/*
 * Routes all module logging through android.util.Log under the single tag DMSDPCamera, prefixing
 * each message with the caller-supplied name and a colon, so HwLog.e("DpmsUtil", "failed") logs
 * "DpmsUtil:failed". Each level has a plain overload and one that passes a Throwable on, so Log
 * appends its stack trace. For the warning and debug levels those overloads are named warn and
 * debug rather than w and d.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util;

import android.util.Log;

public class HwLog {
    private static final String TAG = "DMSDPCamera";

    public static void e(String className, String msg) {
        msg = className + ":" + msg;
        Log.e(TAG, msg);
    }

    public static void e(String className, String msg, Throwable e) {
        msg = className + ":" + msg;
        Log.e(TAG, msg, e);
    }

    public static void w(String className, String msg) {
        msg = className + ":" + msg;
        Log.w(TAG, msg);
    }

    public static void warn(String className, String msg, Throwable e) {
        msg = className + ":" + msg;
        Log.w(TAG, msg, e);
    }

    public static void i(String className, String msg) {
        msg = className + ":" + msg;
        Log.i(TAG, msg);
    }

    public static void i(String className, String msg, Throwable e) {
        msg = className + ":" + msg;
        Log.i(TAG, msg, e);
    }

    public static void d(String className, String msg) {
        msg = className + ":" + msg;
        Log.d(TAG, msg);
    }

    public static void debug(String className, String msg, Throwable e) {
        msg = className + ":" + msg;
        Log.d(TAG, msg, e);
    }
}
