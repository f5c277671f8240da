// Stand-in for the soft bus SDK's com.huawei.hwddmp.discover.DiscoverMode (discovery modes).
package com.huawei.hwddmp.discover;

public enum DiscoverMode {
    ACTIVE
}
