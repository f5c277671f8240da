// Stand-in for the vendor framework's com.huawei.android.media.AudioEffectEx (sound effect switch).
package com.huawei.android.media;

public class AudioEffectEx {
    private static int effectFlag = 1;

    public static int setAudioEffectFlag(int flag) {
        effectFlag = flag;
        return 0;
    }
}
