// Stand-in for the soft bus SDK's com.huawei.hwddmp.discover.DeviceType (kinds of nodes).
package com.huawei.hwddmp.discover;

public enum DeviceType {
    SMART_PHONE,
    THIRD_PHONE,
    SMART_PAD,
    THIRD_PAD,
    SMART_TV,
    THIRD_TV
}
