// Stand-in for the vendor framework's com.huawei.android.media.AudioManagerEx (audio focus,
// volume callbacks and device list of the vendor audio service). Keeps registrations in memory and
// has no focus owner. The devices it lists are the virtual ones started through AudioServiceEx
// (type 24, the speaker the default for media); a volume forced on a device sets that stream's
// volume in the system audio service.
package com.huawei.android.media;

import android.app.ActivityThread;
import android.app.Application;
import android.media.AudioManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class AudioManagerEx {
    private static final List<IAudioFocusChangeCallback> FOCUS_CALLBACKS = new ArrayList<>();

    private static final List<IVolumeChangeCallback> VOLUME_CALLBACKS = new ArrayList<>();

    // the index of the speaker's service type among the types AudioServiceEx is given
    private static final int SPEAKER = 3;

    private static final int VIRTUAL_DEVICE = 24;

    public static List<AudioDeviceInfoEx> getCurrentAudioDevices() {
        List<AudioDeviceInfoEx> devices = new ArrayList<>();
        for (int type : AudioServiceEx.getInstance().startedTypes()) {
            devices.add(new AudioDeviceInfoEx(VIRTUAL_DEVICE, type == SPEAKER ? 1 : 0));
        }
        return devices;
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
        Application app = ActivityThread.currentApplication();
        if (app != null) {
            app.getSystemService(AudioManager.class).setStreamVolume(streamType, index, flags);
        }
    }

    public static int setAudioCastFlag(int flag) {
        return 0;
    }
}
