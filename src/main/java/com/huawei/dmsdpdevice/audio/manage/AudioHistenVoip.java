/*
 * Placeholder switch that ignores its flag, logs a debug line and always reports 0.
 */
package com.huawei.dmsdpdevice.audio.manage;

import com.huawei.common.util.DmsdpLog;

/**
 * <p>
 * Empty implementation.
 */
public class AudioHistenVoip {
    private static final String TAG = "AudioHistenVoip";

    public static int enableHistenVoip(boolean enable) {
        DmsdpLog.logDebug(TAG, "is Empty implementation");
        return 0;
    }
}
