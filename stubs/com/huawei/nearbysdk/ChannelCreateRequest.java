// Stand-in for the Nearby SDK's com.huawei.nearbysdk.ChannelCreateRequest (an incoming nearby
// socket waiting to be accepted).
package com.huawei.nearbysdk;

import java.io.IOException;

public class ChannelCreateRequest {
    private final NearbySocket socket;

    public ChannelCreateRequest(NearbySocket socket) {
        this.socket = socket;
    }

    public NearbySocket accept() throws IOException {
        return socket;
    }
}
