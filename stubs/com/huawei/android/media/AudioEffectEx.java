// Stand-in for the vendor framework's com.huawei.android.media.AudioEffectEx (sound effect switch).
package com.huawei.android.media;

public class AudioEffectEx {
    public static int setAudioEffectFlag(int flag) {
        return 0;
    }
}
