// Stand-in for the soft bus SDK's com.huawei.hwddmp.discover.ExchangeMedium (the media a discovery runs over).
package com.huawei.hwddmp.discover;

public enum ExchangeMedium {
    BLE, COAP
}
