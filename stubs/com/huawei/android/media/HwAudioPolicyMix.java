// Stand-in for the vendor framework's com.huawei.android.media.HwAudioPolicyMix (routes the given
// stream types or the audio of the given app uids to an audio device).
package com.huawei.android.media;

import java.util.HashSet;
import java.util.Set;

public class HwAudioPolicyMix {
    private final int device;

    private final Set<Integer> streamTypes;

    private final Set<Integer> uids;

    private boolean enabled;

    private HwAudioPolicyMix(int device, Set<Integer> streamTypes, Set<Integer> uids) {
        this.device = device;
        this.streamTypes = streamTypes;
        this.uids = uids;
    }

    public void setEnable(boolean enable) {
        enabled = enable;
    }

    public void release() {
        enabled = false;
        streamTypes.clear();
        uids.clear();
    }

    public static class Builder {
        private final int device;

        private final Set<Integer> streamTypes = new HashSet<>();

        private final Set<Integer> uids = new HashSet<>();

        public Builder(int device) {
            this.device = device;
        }

        public Builder addMixStreamType(int streamType) {
            streamTypes.add(streamType);
            return this;
        }

        public Builder addMixUid(int uid) {
            uids.add(uid);
            return this;
        }

        public HwAudioPolicyMix build() {
            return new HwAudioPolicyMix(device, streamTypes, uids);
        }
    }
}
