// Stand-in for the vendor framework's com.huawei.android.hardware.SensorPrivacyManagerEx (the
// system's sensor privacy toggles). No toggle is switched here: every sensor's privacy is off, and
// no listener is told of a change.
package com.huawei.android.hardware;

import android.content.Context;

import java.util.concurrent.Executor;

public class SensorPrivacyManagerEx {
    public SensorPrivacyManagerEx(Context context) {
    }

    public void addSensorPrivacyListener(int sensor, Executor executor, SensorPrivacyChangedListenerEx listener) {
    }

    public boolean isSensorPrivacyEnabled(int sensor, int userId) {
        return false;
    }
}
