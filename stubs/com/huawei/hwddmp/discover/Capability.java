// Stand-in for the soft bus SDK's com.huawei.hwddmp.discover.Capability (the capabilities a subscription looks for).
package com.huawei.hwddmp.discover;

public enum Capability {
    DVKIT
}
