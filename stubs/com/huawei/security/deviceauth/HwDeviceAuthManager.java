// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
// Keeps registered and trusted users in memory; received data is acknowledged to the callback
// as a finished operation, since no peer protocol runs here.
package com.huawei.security.deviceauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HwDeviceAuthManager {
    private static final int REQUEST_PENDING = -2147483642;

    private static HwDeviceAuthManager instance;

    private final Set<String> users = ConcurrentHashMap.newKeySet();

    private final Map<String, UserInfo> registered = new ConcurrentHashMap<>();

    private HwDevAuthConnectionCallback connectionCallback;

    private HwDeviceAuthManager() {
    }

    public static synchronized HwDeviceAuthManager getInstance(Context context,
        HwDevAuthConnectionCallback connectionCallback) {
        if (instance == null) {
            instance = new HwDeviceAuthManager();
        }
        if (connectionCallback != null) {
            instance.connectionCallback = connectionCallback;
            // as a bound service does, the connection is reported after getInstance has returned
            new Handler(Looper.getMainLooper()).post(connectionCallback::onServiceConnected);
        }
        return instance;
    }

    // the service is in this process, so it connects at once
    public void connectDeviceAuthService() {
        if (connectionCallback != null) {
            connectionCallback.onServiceConnected();
        }
    }

    public int registerNewUser(UserInfo userInfo, int userType, Object extra, Object callback) {
        users.add(userInfo.key());
        registered.put(userInfo.key(), userInfo);
        return 0;
    }

    public boolean isTrustPeer(UserInfo userInfo, Object extra, boolean isLocal) {
        return users.contains(userInfo.key());
    }

    public int deleteLocalAuthInfo(UserInfo userInfo) {
        registered.remove(userInfo.key());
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

    /**
     * Authenticating a bound peer finishes at once here, as binding does; the result comes through
     * the callback.
     */
    public int authenticatePeer(OperationParameter params, Object extra, int operationType) {
        if (params.callbackHandler == null) {
            return -1;
        }
        params.callbackHandler.onOperationFinished(params.sessionId, OperationCode.AUTHENTICATE, 0, null);
        return REQUEST_PENDING;
    }

    // the registered users of a service type, their ids in hex
    public List<String> listTrustPeers(Object group, String serviceType, int userType, Object extra, boolean isLocal) {
        List<String> ids = new ArrayList<>();
        for (UserInfo user : registered.values()) {
            if (user.key().startsWith(serviceType + "#")) {
                StringBuilder hex = new StringBuilder();
                for (byte b : user.getAuthId()) {
                    hex.append(String.format("%02x", b));
                }
                ids.add(hex.toString());
            }
        }
        return ids;
    }
}
