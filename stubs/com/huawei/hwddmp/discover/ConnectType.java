// Stand-in for the soft bus SDK's com.huawei.hwddmp.discover.ConnectType (link of a device address).
package com.huawei.hwddmp.discover;

public enum ConnectType {
    LAN,
    COAP,
    BLE
}
