/*
 * Builds a VolumeProfile holding one stream-type volume entry and gives a fixed maximum volume per
 * stream type.
 */
package com.huawei.common.audio;

import com.huawei.common.util.DmsdpLog;

public final class AudioUtil2 {
    public static VolumeProfile createVolumeProfile(int streamType, int value) {
        DmsdpLog.logDebug("AudioUtil", "setVolumeProfileWithStreamType: streamType=" + streamType);
        VolumeProfile volumeProfile = new VolumeProfile();
        volumeProfile.volumeTypeValues.put(streamType, value);
        return volumeProfile;
    }

    /**
     * Example: streamType 3 gives 100, while any other value, such as 2, gives 15.
     */
    public static int getMaxVolume(int streamType) {
        // stream type 3 is the music stream
        return streamType == 3 ? 100 : 15;
    }
}
