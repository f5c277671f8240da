/*
 * Single shared instance that passes each non-null device on to ProfileOperator's putDevice.
 */
package com.huawei.dmsdp.trust;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdp.profile.ProfileOperator;

/**
 * 记录双方互信的设备：写入设备档案，下次连接时视为可信
 */
public final class TrustedDeviceRecorder {
    private static final TrustedDeviceRecorder INSTANCE = new TrustedDeviceRecorder();

    private TrustedDeviceRecorder() {
    }

    public static TrustedDeviceRecorder getInstance() {
        return INSTANCE;
    }

    public void recordDevice(InnerDMSDPDevice device) {
        // A null device is dropped silently and ProfileOperator is not called.
        if (device == null) {
            return;
        }
        ProfileOperator.getInstance().putDevice(device);
    }
}
