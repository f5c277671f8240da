/*
 * Timer task that runs ProfileOperator's cleanup of records unused for over 30 days.
 */
package com.huawei.dmsdp.profile;

import java.util.TimerTask;

/**
 * 定时清理30天未用的设备.
 */
public final class ClearOldDeviceTask extends TimerTask {
    @Override
    public void run() {
        ProfileOperator.getInstance().clearOldDevice();
    }
}
