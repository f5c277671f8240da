// Stand-in for the soft bus SDK's auth-message listener (com.huawei.hwddmp.authmsgservice).
package com.huawei.hwddmp.authmsgservice;

public interface IAuthMsgListener {
    void onChannelOpened(long channelId, String requestId, String deviceId, boolean isServer);

    void onChannelClosed(long channelId, String requestId);

    void onMsgReceived(long channelId, byte[] data);

    void onServiceDied();
}
