// Stand-in for the vendor framework's com.huawei.android.net.wifi.WifiManagerCommonEx. Whether the
// Wi-Fi chip runs both bands at once (RSDB) is a vendor chip property; a plain device has no RSDB.
package com.huawei.android.net.wifi;

public class WifiManagerCommonEx {
    public static boolean isRSDBSupported() {
        return false;
    }
}
