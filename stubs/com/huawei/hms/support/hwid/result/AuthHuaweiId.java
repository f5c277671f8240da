// Stand-in for the HMS account kit's signed-in account (com.huawei.hms.support.hwid.result.AuthHuaweiId).
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {
    private final String displayName;

    public AuthHuaweiId(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
