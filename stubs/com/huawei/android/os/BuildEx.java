// Stand-in for the vendor framework's com.huawei.android.os.BuildEx (device identifiers). The vendor
// UDID is written by the device's firmware, which is absent here: both reads find none, and the
// callers fall back to their own identifiers.
package com.huawei.android.os;

public class BuildEx {
    public static String getUDID() {
        return null;
    }

    public static String getHarmonyUDID() {
        return null;
    }
}
