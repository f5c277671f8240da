// Stand-in for the Nearby SDK's com.huawei.nearbysdk.ChannelCreateRequest: a pending incoming
// socket that the listener accepts.
package com.huawei.nearbysdk;

import java.io.IOException;

public class ChannelCreateRequest {
    private final NearbySocket socket;

    ChannelCreateRequest(NearbySocket socket) {
        this.socket = socket;
    }

    public NearbySocket accept() throws IOException {
        return socket;
    }

    public NearbySocket acceptTimer(int timeoutMillis) throws IOException {
        return socket;
    }
}
