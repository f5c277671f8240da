// Stand-in for the Nearby SDK's com.huawei.nearbysdk.NearbyDevice (a device found by the
// nearby service).
package com.huawei.nearbysdk;

public class NearbyDevice {
    private String bluetoothMac;

    public String getBluetoothMac() {
        return bluetoothMac;
    }
}
