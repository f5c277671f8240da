// Stand-in for the vendor framework's com.huawei.android.media.HwAudioPolicyMix (routes the given
// stream types to an audio device).
package com.huawei.android.media;

import java.util.HashSet;
import java.util.Set;

public class HwAudioPolicyMix {
    private final int device;

    private final Set<Integer> streamTypes;

    private boolean enabled;

    private HwAudioPolicyMix(int device, Set<Integer> streamTypes) {
        this.device = device;
        this.streamTypes = streamTypes;
    }

    public void setEnable(boolean enable) {
        enabled = enable;
    }

    public void release() {
        enabled = false;
        streamTypes.clear();
    }

    public static class Builder {
        private final int device;

        private final Set<Integer> streamTypes = new HashSet<>();

        public Builder(int device) {
            this.device = device;
        }

        public Builder addMixStreamType(int streamType) {
            streamTypes.add(streamType);
            return this;
        }

        public HwAudioPolicyMix build() {
            return new HwAudioPolicyMix(device, streamTypes);
        }
    }
}
