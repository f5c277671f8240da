// Stand-in for the Nearby SDK's com.huawei.nearbysdk.NearbyAdapterCallback (binding result of
// the nearby service).
package com.huawei.nearbysdk;

public interface NearbyAdapterCallback {
    void onAdapterGet(NearbyAdapter adapter);

    void onBinderDied();
}
