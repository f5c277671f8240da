// Stand-in for the Nearby SDK's com.huawei.nearbysdk.ChannelCreateRequest: a pending incoming
// socket that the listener accepts.
package com.huawei.nearbysdk;

public class ChannelCreateRequest {
    private final NearbySocket socket;

    ChannelCreateRequest(NearbySocket socket) {
        this.socket = socket;
    }

    public NearbySocket accept() {
        return socket;
    }

    public NearbySocket acceptTimer(int timeoutMillis) {
        return socket;
    }
}
