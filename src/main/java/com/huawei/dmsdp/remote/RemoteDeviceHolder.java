/*
 * Holds one process-wide device slot that any thread may set and read; volatile makes a write
 * visible to later reads.
 */
package com.huawei.dmsdp.remote;

import com.huawei.common.domain.InnerDMSDPDevice;

/**
 * 当前遥控会话的远程设备
 */
public final class RemoteDeviceHolder {
    private static final RemoteDeviceHolder INSTANCE = new RemoteDeviceHolder();

    public volatile InnerDMSDPDevice currentDevice;

    private RemoteDeviceHolder() {
    }

    public static RemoteDeviceHolder getInstance() {
        return INSTANCE;
    }
}
