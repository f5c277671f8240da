// Stand-in for the Nearby SDK's com.huawei.nearbysdk.CreateSocketListener (result of opening a
// nearby socket).
package com.huawei.nearbysdk;

public interface CreateSocketListener {
    void onCreateSuccess(NearbySocket socket);

    void onCreateFail(int errorCode);
}
