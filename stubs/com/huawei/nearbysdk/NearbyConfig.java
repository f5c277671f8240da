// Stand-in for the Nearby SDK's com.huawei.nearbysdk.NearbyConfig (business types).
package com.huawei.nearbysdk;

public final class NearbyConfig {
    private NearbyConfig() {
    }

    public enum BusinessTypeEnum {
        Data,
        AllType
    }
}
