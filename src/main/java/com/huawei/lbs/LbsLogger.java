/*
 * Logs an exception under the caller's tag: a fixed release-mode line, its message (empty when
 * null), the stack trace, then the caller's text followed by that message.
 */
package com.huawei.lbs;

import android.util.Log;

public final class LbsLogger {
    public static void logException(String TAG, String info, Exception exception) {
        String message;
        String fullInfo = info;
        String msg = exception.getMessage();
        if (msg == null) {
            message = "";
        } else {
            message = msg;
        }
        Log.e(TAG, "isReleaseMode:true");
        Log.e(TAG, "exception.getMessage():" + message);
        exception.printStackTrace();
        Log.e(TAG, fullInfo + message);
    }
}
