// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
// Keeps registered and trusted users in memory. Binding with a PIN sends the PIN to the peer, whose
// side compares it with its own and sends the result back, with a session key when they match;
// other received data is acknowledged to the callback as a finished operation.
package com.huawei.security.deviceauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HwDeviceAuthManager {
    private static final int REQUEST_PENDING = -2147483642;

    // a result the callers take for a wrong PIN
    private static final int PIN_MISMATCH = 251658257;

    private static final String BIND_REQUEST = "bind:";

    private static final String BIND_RESULT = "bound:";

    private static final int SESSION_KEY_LENGTH = 16;

    private final SecureRandom random = new SecureRandom();

    private static HwDeviceAuthManager instance;

    private final Map<String, UserInfo> registered = new ConcurrentHashMap<>();

    private HwDevAuthConnectionCallback connectionCallback;

    private final Set<HwDevAuthConnectionCallback> connected = ConcurrentHashMap.newKeySet();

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
            HwDeviceAuthManager manager = instance;
            new Handler(Looper.getMainLooper()).post(() -> manager.reportConnected(connectionCallback));
        }
        return instance;
    }

    // the service is in this process, so it connects at once
    public void connectDeviceAuthService() {
        if (connectionCallback != null) {
            reportConnected(connectionCallback);
        }
    }

    // like a service connection, a client hears once that it is connected
    private void reportConnected(HwDevAuthConnectionCallback callback) {
        if (connected.add(callback)) {
            callback.onServiceConnected();
        }
    }

    public int registerNewUser(UserInfo userInfo, int userType, Object extra, Object callback) {
        registered.put(userInfo.key(), userInfo);
        return 0;
    }

    public boolean isTrustPeer(UserInfo userInfo, Object extra, boolean isLocal) {
        return registered.containsKey(userInfo.key());
    }

    public int deleteLocalAuthInfo(UserInfo userInfo) {
        return registered.remove(userInfo.key()) != null ? 0 : -1;
    }

    public int processReceivedData(OperationParameter params, byte[] data) {
        if (params.callbackHandler == null) {
            return -1;
        }
        String message = new String(data, StandardCharsets.UTF_8);
        if (message.startsWith(BIND_REQUEST)) {
            // the side that holds the PIN compares it with the one the binding peer sent; a bound
            // pair shares a new session key
            ConfirmParams confirm = params.callbackHandler.onReceiveRequest(params.sessionId, OperationCode.BIND);
            String pinCode = message.substring(BIND_REQUEST.length());
            int result = pinCode.equals(confirm.getPinCode()) ? 0 : PIN_MISMATCH;
            String answer = BIND_RESULT + result;
            byte[] sessionKey = null;
            if (result == 0) {
                sessionKey = new byte[SESSION_KEY_LENGTH];
                random.nextBytes(sessionKey);
                answer += ":" + HexFormat.of().formatHex(sessionKey);
            }
            params.callbackHandler.onDataTransmit(params.sessionId, answer.getBytes(StandardCharsets.UTF_8));
            finishBind(params, result, sessionKey);
            return 0;
        }
        if (message.startsWith(BIND_RESULT)) {
            String[] parts = message.substring(BIND_RESULT.length()).split(":");
            int result = Integer.parseInt(parts[0]);
            finishBind(params, result, result == 0 ? HexFormat.of().parseHex(parts[1]) : null);
            return 0;
        }
        params.callbackHandler.onOperationFinished(params.sessionId, OperationCode.AUTHENTICATE, 0, data);
        return 0;
    }

    private static void finishBind(OperationParameter params, int result, byte[] sessionKey) {
        if (result == 0) {
            params.callbackHandler.onSessionKeyReturned(params.sessionId, sessionKey);
        }
        params.callbackHandler.onOperationFinished(params.sessionId, OperationCode.BIND, result, null);
    }

    /**
     * Binding with a PIN sends it to the peer; like the SDK, the call answers that the request is
     * pending and the result comes through the callback once the peer has answered.
     */
    public int bindPeer(OperationParameter params, String pinCode, int operationType) {
        if (params.callbackHandler == null) {
            return -1;
        }
        params.callbackHandler.onDataTransmit(params.sessionId,
            (BIND_REQUEST + pinCode).getBytes(StandardCharsets.UTF_8));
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
                ids.add(HexFormat.of().formatHex(user.getAuthId()));
            }
        }
        return ids;
    }
}
