// Stand-in for the vendor framework's com.huawei.android.hardware.SensorPrivacyChangedListenerEx
// (callback of the sensor privacy toggles: microphone 1, camera 2).
package com.huawei.android.hardware;

public abstract class SensorPrivacyChangedListenerEx {
    public abstract void onSensorPrivacyChanged(int sensor, boolean enabled);
}
