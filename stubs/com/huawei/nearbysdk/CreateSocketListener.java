// Stand-in for the Nearby SDK's com.huawei.nearbysdk.CreateSocketListener (client side of a
// nearby socket).
package com.huawei.nearbysdk;

public interface CreateSocketListener {
    void onCreateSuccess(NearbySocket socket);

    void onCreateFail(int errorCode);
}
