// Stand-in for the Nearby SDK's com.huawei.nearbysdk.NearbyAdapter (client of the nearby
// service); here the adapter is handed out at once.
package com.huawei.nearbysdk;

import android.content.Context;

public class NearbyAdapter {
    public static void createInstance(Context context, NearbyAdapterCallback callback) {
        callback.onAdapterGet(new NearbyAdapter());
    }
}
