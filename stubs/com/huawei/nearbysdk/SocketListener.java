// Stand-in for the Nearby SDK's com.huawei.nearbysdk.SocketListener (incoming nearby sockets).
package com.huawei.nearbysdk;

public interface SocketListener {
    void onStatusChange(int status);

    void onConnectRequest(ChannelCreateRequest request);
}
