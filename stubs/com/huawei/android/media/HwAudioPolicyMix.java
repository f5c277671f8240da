// Stand-in for the vendor framework's com.huawei.android.media.HwAudioPolicyMix (routes the given
// stream types or the audio of the given app uids to an audio device). There is no audio routing
// here: a mix is built and enabled but moves no audio.
package com.huawei.android.media;

public class HwAudioPolicyMix {
    public void setEnable(boolean enable) {
    }

    public void release() {
    }

    public static class Builder {
        public Builder(int device) {
        }

        public Builder addMixStreamType(int streamType) {
            return this;
        }

        public Builder addMixUid(int uid) {
            return this;
        }

        public HwAudioPolicyMix build() {
            return new HwAudioPolicyMix();
        }
    }
}
