/*
 * Turns a Miracast yes/no choice into an AudioManagerEx cast flag.
 */
package com.huawei.dmsdpdevice.display;

import com.huawei.android.media.AudioManagerEx;
import com.huawei.common.util.DmsdpLog;

/**
 * DisplayManagerAdp
 *
 */
public final class DisplayManagerAdp {

    public static int setDisplayCastFlag(final boolean isMiracastDevice) {

        DmsdpLog.logDebug("EMUI: DisplayManagerAdp", "setDisplayCastFlag: this is not empty function.");
        // Passes 3 for a Miracast device and 0 otherwise, and returns AudioManagerEx's result
        // unchanged.
        if (isMiracastDevice) {
            return AudioManagerEx.setAudioCastFlag(3);
        } else {
            return AudioManagerEx.setAudioCastFlag(0);
        }
    }
}
