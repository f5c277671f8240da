// Stand-in for the vendor framework's com.huawei.android.media.AudioManagerEx (audio focus,
// volume callbacks and device list of the vendor audio service). Keeps registrations in memory,
// each with the handler it was given, and the focus of the device's apps, the latest request on
// top. The host's part has an app request or abandon focus (setAudioFocus) and the user set a
// stream's volume (setVolume); each tells the callbacks on their handlers. The devices it lists are
// the virtual ones started through AudioServiceEx (type 24, the speaker the default for media); a
// volume forced on a device sets that stream's volume in the system audio service.
package com.huawei.android.media;

import android.app.ActivityThread;
import android.app.Application;
import android.media.AudioManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class AudioManagerEx {
    private static final List<Object[]> FOCUS_CALLBACKS = new ArrayList<>();

    private static final List<Object[]> VOLUME_CALLBACKS = new ArrayList<>();

    private static final LinkedList<AudioFocusInfoEx> FOCUS_HOLDERS = new LinkedList<>();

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
        synchronized (FOCUS_HOLDERS) {
            return FOCUS_HOLDERS.peekFirst();
        }
    }

    public static boolean registerAudioFocusChangeCallback(IAudioFocusChangeCallback callback, Handler handler) {
        return register(FOCUS_CALLBACKS, callback, handler);
    }

    public static boolean unregisterAudioFocusChangeCallback(IAudioFocusChangeCallback callback) {
        return unregister(FOCUS_CALLBACKS, callback);
    }

    public static boolean registerVolumeChangeCallback(IVolumeChangeCallback callback, Handler handler) {
        return register(VOLUME_CALLBACKS, callback, handler);
    }

    public static boolean unregisterVolumeChangeCallback(IVolumeChangeCallback callback) {
        return unregister(VOLUME_CALLBACKS, callback);
    }

    private static boolean register(List<Object[]> callbacks, Object callback, Handler handler) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        synchronized (callbacks) {
            for (Object[] entry : callbacks) {
                if (entry[0] == callback) {
                    return true;
                }
            }
            return callbacks.add(new Object[] {callback, handler});
        }
    }

    private static boolean unregister(List<Object[]> callbacks, Object callback) {
        synchronized (callbacks) {
            return callbacks.removeIf(entry -> entry[0] == callback);
        }
    }

    /**
     * The host's part: an app on the device requests audio focus, or abandons it; the focus goes
     * back to the app that held it before.
     */
    public static void setAudioFocus(AudioFocusInfoEx info, boolean requested) {
        synchronized (FOCUS_HOLDERS) {
            FOCUS_HOLDERS.removeIf(held -> Objects.equals(held.getClientId(), info.getClientId()));
            if (requested) {
                FOCUS_HOLDERS.addFirst(info);
            }
        }
        synchronized (FOCUS_CALLBACKS) {
            for (Object[] entry : FOCUS_CALLBACKS) {
                IAudioFocusChangeCallback callback = (IAudioFocusChangeCallback) entry[0];
                post((Handler) entry[1], () -> callback.onAudioFocusChange(info, requested));
            }
        }
    }

    /**
     * The host's part: the user sets the volume of a stream playing on an output device.
     */
    public static void setVolume(int deviceType, int streamType, String packageName, int volume) {
        Application app = ActivityThread.currentApplication();
        if (app != null) {
            app.getSystemService(AudioManager.class).setStreamVolume(streamType, volume, 0);
        }
        synchronized (VOLUME_CALLBACKS) {
            for (Object[] entry : VOLUME_CALLBACKS) {
                IVolumeChangeCallback callback = (IVolumeChangeCallback) entry[0];
                post((Handler) entry[1], () -> callback.onVolumeChange(deviceType, streamType, packageName, volume));
            }
        }
    }

    private static void post(Handler handler, Runnable call) {
        if (handler != null) {
            handler.post(call);
        } else {
            call.run();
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
