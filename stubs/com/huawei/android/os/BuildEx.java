// Stand-in for the vendor framework's com.huawei.android.os.BuildEx (vendor device identifiers).
// A device without the vendor framework has no vendor UDID: both answer null, and callers fall
// back to their own identifiers.
package com.huawei.android.os;

public class BuildEx {
    public static String getUDID() {
        return null;
    }

    public static String getHarmonyUDID() {
        return null;
    }
}
