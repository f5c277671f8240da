// Stand-in for the Nearby SDK's com.huawei.nearbysdk.NearbyConfig (business types of nearby
// sockets).
package com.huawei.nearbysdk;

public class NearbyConfig {
    public enum BusinessTypeEnum {
        AllType,
        InstantMessage,
        Data
    }
}
