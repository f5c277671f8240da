// Stand-in for the soft bus SDK's com.huawei.hwddmp.discover.ExchangeFreq (discovery frequencies).
package com.huawei.hwddmp.discover;

public enum ExchangeFreq {
    VERY_HIGH, SUPER_HIGH
}
