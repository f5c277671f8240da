// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
package com.huawei.security.deviceauth;

import java.util.Arrays;

public class UserInfo {
    private final String serviceType;
    private final byte[] userId;
    private final int userType;

    public UserInfo(String serviceType, byte[] userId, int userType) {
        this.serviceType = serviceType;
        this.userId = userId == null ? new byte[0] : userId.clone();
        this.userType = userType;
    }

    String key() {
        return serviceType + "#" + Arrays.toString(userId);
    }

    public byte[] getAuthId() {
        return userId.clone();
    }

    public int getUserType() {
        return userType;
    }
}
