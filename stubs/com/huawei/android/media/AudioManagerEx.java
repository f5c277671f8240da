// Stand-in for the vendor framework's AudioManagerEx (com.huawei.android.media): keeps the volume
// callbacks and the audio cast flag in memory.
package com.huawei.android.media;

import android.os.Handler;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class AudioManagerEx {
    private static final Set<IVolumeChangeCallback> CALLBACKS = new CopyOnWriteArraySet<>();

    private static int audioCastFlag = 0;

    private AudioManagerEx() {
    }

    public static boolean registerVolumeChangeCallback(IVolumeChangeCallback callback, Handler handler) {
        return callback != null && CALLBACKS.add(callback);
    }

    public static boolean unregisterVolumeChangeCallback(IVolumeChangeCallback callback) {
        return CALLBACKS.remove(callback);
    }

    public static int setAudioCastFlag(int flag) {
        audioCastFlag = flag;
        return 0;
    }
}
