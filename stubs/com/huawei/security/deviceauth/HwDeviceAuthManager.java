// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
// Keeps registered and trusted users in memory; received data is acknowledged to the callback
// as a finished operation, since no peer protocol runs here.
package com.huawei.security.deviceauth;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HwDeviceAuthManager {
    private static final int REQUEST_PENDING = -2147483642;

    private static HwDeviceAuthManager instance;

    private final Set<String> users = ConcurrentHashMap.newKeySet();

    private HwDeviceAuthManager() {
    }

    public static synchronized HwDeviceAuthManager getInstance(Context context,
        HwDevAuthConnectionCallback connectionCallback) {
        if (instance == null) {
            instance = new HwDeviceAuthManager();
        }
        if (connectionCallback != null) {
            connectionCallback.onServiceConnected();
        }
        return instance;
    }

    public int registerNewUser(UserInfo userInfo, int userType, Object extra, Object callback) {
        users.add(userInfo.key());
        return 0;
    }

    public boolean isTrustPeer(UserInfo userInfo, Object extra, boolean isLocal) {
        return users.contains(userInfo.key());
    }

    public int deleteLocalAuthInfo(UserInfo userInfo) {
        return users.remove(userInfo.key()) ? 0 : -1;
    }

    public int processReceivedData(OperationParameter params, byte[] data) {
        if (params.callbackHandler == null) {
            return -1;
        }
        params.callbackHandler.onOperationFinished(params.sessionId, OperationCode.AUTHENTICATE, 0, data);
        return 0;
    }

    /**
     * Binding with a PIN finishes at once here; like the SDK, the call answers that the request
     * is pending and the result comes through the callback.
     */
    public int bindPeer(OperationParameter params, String pinCode, int operationType) {
        if (params.callbackHandler == null) {
            return -1;
        }
        params.callbackHandler.onOperationFinished(params.sessionId, OperationCode.BIND, 0, null);
        return REQUEST_PENDING;
    }
}
