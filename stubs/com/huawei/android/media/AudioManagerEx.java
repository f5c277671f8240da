// Stand-in for the vendor framework's com.huawei.android.media.AudioManagerEx (audio focus,
// volume callbacks and device list of the vendor audio service). Keeps registrations in memory;
// it has no audio devices and no focus owner.
package com.huawei.android.media;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class AudioManagerEx {
    private static final List<IAudioFocusChangeCallback> FOCUS_CALLBACKS = new ArrayList<>();

    private static final List<IVolumeChangeCallback> VOLUME_CALLBACKS = new ArrayList<>();

    public static List<AudioDeviceInfoEx> getCurrentAudioDevices() {
        return new ArrayList<>();
    }

    public static AudioFocusInfoEx getAudioFocusInfoEx() {
        return null;
    }

    public static boolean registerAudioFocusChangeCallback(IAudioFocusChangeCallback callback, Handler handler) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        synchronized (FOCUS_CALLBACKS) {
            return FOCUS_CALLBACKS.contains(callback) || FOCUS_CALLBACKS.add(callback);
        }
    }

    public static boolean unregisterAudioFocusChangeCallback(IAudioFocusChangeCallback callback) {
        synchronized (FOCUS_CALLBACKS) {
            return FOCUS_CALLBACKS.remove(callback);
        }
    }

    public static boolean registerVolumeChangeCallback(IVolumeChangeCallback callback, Handler handler) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        synchronized (VOLUME_CALLBACKS) {
            return VOLUME_CALLBACKS.contains(callback) || VOLUME_CALLBACKS.add(callback);
        }
    }

    public static boolean unregisterVolumeChangeCallback(IVolumeChangeCallback callback) {
        synchronized (VOLUME_CALLBACKS) {
            return VOLUME_CALLBACKS.remove(callback);
        }
    }

    public static int supportAbsoluteVolume(int deviceType, String address, boolean isSupport) {
        return 0;
    }

    /**
     * Reached by reflection from the audio helper.
     */
    public static void setStreamVolumeForceDevice(int streamType, int index, int flags, int device) {
    }

    public static int setAudioCastFlag(int flag) {
        return 0;
    }
}
