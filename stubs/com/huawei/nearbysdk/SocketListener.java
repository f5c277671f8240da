// Stand-in for the Nearby SDK's com.huawei.nearbysdk.SocketListener (server side of a nearby
// socket).
package com.huawei.nearbysdk;

public interface SocketListener {
    void onStatusChange(int statusCode);

    void onConnectRequest(ChannelCreateRequest request);
}
