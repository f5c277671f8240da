/*
 * Singleton whose methods only log; publish always returns false. The static publish, unpublish
 * and republish do not use the instance. The negotiator calls getInstance only for cast type 1,
 * and the only effect is a debug log on first creation.
 */
package com.huawei.dmsdpdevice.softbus;

import com.huawei.common.util.DmsdpLog;

public final class SoftbusPublisher {
    private static SoftbusPublisher sInstance;

    private SoftbusPublisher() {
        DmsdpLog.logDebug("COMMON_SoftbusPublisher", "SoftbusPublisher not implement.");
    }

    public static SoftbusPublisher getInstance() {
        // The check and assignment are not synchronized, unlike SoftbusSingleton.
        if (sInstance == null) {
            sInstance = new SoftbusPublisher();
        }
        return sInstance;
    }

    public static boolean publish() {
        DmsdpLog.logInfo("COMMON_SoftbusPublisher", "publish not implement.");
        return false;
    }

    public static void unpublish() {
        DmsdpLog.logInfo("COMMON_SoftbusPublisher", "unpublish not implement.");
    }

    public static void republish() {
        DmsdpLog.logInfo("COMMON_SoftbusPublisher", "republish with switch status not implement.");
    }
}
