package com.huawei.dmsdp.util.wifi;

import android.net.wifi.p2p.WifiP2pInfo;

import com.huawei.common.domain.InnerDMSDPDevice;

/**
 * Wifi P2P连接监听
 */
public interface P2pConnectionListener {
    /**
     * P2P Channel断开连接回调
     *
     * @param deviceInfo 设备信息
     */
    void onDisconnected(InnerDMSDPDevice deviceInfo);

    /**
     * P2P Channel连接回调
     *
     * @param info wifiP2pInfo
     * @param dmsdpDevice InnerDMSDPDevice
     */
    void onConnected(WifiP2pInfo info, InnerDMSDPDevice dmsdpDevice);

    /**
     * P2P 连接超时回调
     *
     * @param deviceInfo 设备信息
     */
    void onConnectTimeout(InnerDMSDPDevice deviceInfo);

    /**
     * P2P 连接链路质量差回调
     *
     * @param deviceId 设备ID
     */
    void onLinkSpeedLow(String deviceId);

    /**
     * 发生错误
     *
     * @param errType Error code.
     */
    void onError(int errType);
}
