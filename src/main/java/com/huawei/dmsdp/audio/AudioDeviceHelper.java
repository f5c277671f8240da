/*
 * Static helpers around the extended audio manager: one scans the currently connected audio
 * devices to tell whether a device of type 24 is the default media output, and the other sets a
 * stream's volume on a fixed device through a reflective call. AudioFocusManager2 uses the first
 * check to decide whether a remote focus event should lead to a local focus request.
 */
package com.huawei.dmsdp.audio;

import com.huawei.android.media.AudioDeviceInfoEx;
import com.huawei.android.media.AudioManagerEx;
import com.huawei.common.util.DmsdpLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public final class AudioDeviceHelper {
    /**
     * Returns false when the device list is null or has no match, and true at the first entry
     * whose type is 24 and whose default-for-media flag is 1; both conditions must hold on the
     * same entry.
     */
    public static boolean isVirtualAudioDeviceInUse() {
        List<AudioDeviceInfoEx> currentAudioDevices = AudioManagerEx.getCurrentAudioDevices();
        DmsdpLog.logInfo("AudioProxyCommon",
                "get connected AudioDeviceList is :" + currentAudioDevices);
        if (currentAudioDevices == null) {
            DmsdpLog.logInfo("AudioProxyCommon", "isUseVirtualAudioDevice:currentAudioDevices is null");
            return false;
        }
        for (AudioDeviceInfoEx audioDeviceInfo : currentAudioDevices) {
            if (audioDeviceInfo.getDeviceType() == 24 && audioDeviceInfo.isDefaultDeviceForMedia() == 1) {
                DmsdpLog.logInfo("AudioProxyCommon", "Now We Use DMSDP Virtual AudioDevice");
                return true;
            }
        }
        return false;
    }

    public static void setStreamVolumeOnVirtualDevice(int streamType, int index, int flags) {
        DmsdpLog.logDebug("AudioProxyCommon", "invokeSetStreamVolume streamType:" + streamType
                + ",index:" + index + ",device:33554432");
        try {
            // The target is looked up by name with four int parameters, so if that signature is
            // absent the NoSuchMethodException is only logged. The method is static, hence the
            // null receiver, and the fourth argument is the same fixed device value written to the
            // log above.
            Class[] parameterTypes = new Class[]{int.class, int.class, int.class, int.class};
            Method setStreamVolumeForceDevice = AudioManagerEx.class
                    .getDeclaredMethod("setStreamVolumeForceDevice", parameterTypes);
            setStreamVolumeForceDevice.invoke(null, streamType, index, flags, 33554432);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            DmsdpLog.logError("AudioProxyCommon", e.getMessage());
        }
    }

}
