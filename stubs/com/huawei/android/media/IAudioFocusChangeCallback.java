// Stand-in for the vendor framework's com.huawei.android.media.IAudioFocusChangeCallback (focus
// change callback of AudioManagerEx).
package com.huawei.android.media;

public abstract class IAudioFocusChangeCallback {
    public abstract void onAudioFocusChange(AudioFocusInfoEx audioFocusInfoEx, boolean isRequested);
}
