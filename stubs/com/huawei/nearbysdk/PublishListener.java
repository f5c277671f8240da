// Stand-in for the Nearby SDK's com.huawei.nearbysdk.PublishListener (devices found and lost while
// publishing).
package com.huawei.nearbysdk;

public interface PublishListener {
    void onStatusChanged(int errorCode);

    void onDeviceFound(NearbyDevice device);

    void onLocalDeviceChange(int state);

    void onDeviceLost(NearbyDevice device);
}
