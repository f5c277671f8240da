// Stand-in for the vendor framework's com.huawei.android.media.AudioDeviceInfoEx (an entry of the
// current audio device list).
package com.huawei.android.media;

public class AudioDeviceInfoEx {
    private final int deviceType;

    private final int defaultForMedia;

    public AudioDeviceInfoEx(int deviceType, int defaultForMedia) {
        this.deviceType = deviceType;
        this.defaultForMedia = defaultForMedia;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int isDefaultDeviceForMedia() {
        return defaultForMedia;
    }
}
