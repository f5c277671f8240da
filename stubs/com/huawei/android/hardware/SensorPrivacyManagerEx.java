// Stand-in for the vendor framework's com.huawei.android.hardware.SensorPrivacyManagerEx (the
// system's sensor privacy toggles). It keeps each sensor's privacy, off until the host's part
// switches it through setSensorPrivacy, which tells the listeners of that sensor on their executors.
package com.huawei.android.hardware;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class SensorPrivacyManagerEx {
    private static final Map<Integer, Boolean> ENABLED = new ConcurrentHashMap<>();

    private static final List<Object[]> LISTENERS = new CopyOnWriteArrayList<>();

    public SensorPrivacyManagerEx(Context context) {
    }

    public void addSensorPrivacyListener(int sensor, Executor executor, SensorPrivacyChangedListenerEx listener) {
        LISTENERS.add(new Object[] {sensor, executor, listener});
    }

    public boolean isSensorPrivacyEnabled(int sensor, int userId) {
        return ENABLED.getOrDefault(sensor, false);
    }

    /**
     * The host's part: the user switches a sensor's privacy.
     */
    public static void setSensorPrivacy(int sensor, boolean enabled) {
        if (ENABLED.getOrDefault(sensor, false) == enabled) {
            return;
        }
        ENABLED.put(sensor, enabled);
        for (Object[] entry : LISTENERS) {
            if ((int) entry[0] == sensor) {
                SensorPrivacyChangedListenerEx listener = (SensorPrivacyChangedListenerEx) entry[2];
                ((Executor) entry[1]).execute(() -> listener.onSensorPrivacyChanged(sensor, enabled));
            }
        }
    }
}
