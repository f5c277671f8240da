package com.huawei.dmsdp.util.wifi;

import com.huawei.common.domain.InnerDMSDPDevice;

/**
 * Wifi P2P 设备搜索监听
 */
public interface P2pDiscoveryListener {
    /**
     * 搜索启动回调
     *
     */
    void onDiscoveryStarted();

    /**
     * 搜索停止回调
     *
     */
    void onDiscoveryStopped();

    /**
     * 新设备发现
     *
     * @param deviceInfo Device information.
     */
    void onDeviceConnected(InnerDMSDPDevice deviceInfo);

    /**
     * 某个设备断开连接
     *
     * @param deviceInfo Device information.
     */
    void onDeviceDisconnected(InnerDMSDPDevice deviceInfo);
}
