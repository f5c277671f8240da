package com.huawei.kitframework.auth.log;

import android.util.Log;

import com.huawei.kitframework.kitmanager.config.KitConfig;

/**
 * 日志类.
 *
 */
public abstract class AuthLog {
    /**
     * debug日志.
     * @param TAG TAG.
     * @param msg msg.
     */
    public static void debug(String TAG, String msg) {
        // Messages reach logcat only while KitConfig.debugEnabled is set.
        if (KitConfig.debugEnabled) {
            Log.d(TAG, msg);
        }
    }
}
