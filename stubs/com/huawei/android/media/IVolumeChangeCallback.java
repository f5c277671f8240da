// Stand-in for the vendor framework's volume change callback (com.huawei.android.media).
package com.huawei.android.media;

public interface IVolumeChangeCallback {
    void onVolumeChange(int deviceType, int streamType, String packageName, int volume);
}
