// Stand-in for the vendor framework's com.huawei.android.media.IVolumeChangeCallback (volume
// change callback of AudioManagerEx).
package com.huawei.android.media;

public interface IVolumeChangeCallback {
    void onVolumeChange(int deviceType, int streamType, String packageName, int volumeValue);
}
