// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
package com.huawei.security.deviceauth;

public interface HwDevAuthConnectionCallback {
    void onServiceConnected();

    void onServiceDisconnected();
}
