// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
// Requests are acknowledged to the callback as finished, since no peer protocol runs here.
package com.huawei.security.deviceauth;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HichainAuthManager {
    private static HichainAuthManager instance;

    public interface HichainAuthCallback {
        String onRequest(long authReqId, int authForm, String params);

        void onSessionKeyReturned(long sessionId, byte[] sessionKey);

        boolean onTransmit(long authReqId, byte[] data);

        void onFinish(long authReqId, int authForm, String authReturn);

        void onError(long authReqId, int authForm, int errorCode, String errorReturn);
    }

    private HichainAuthManager() {
    }

    public static synchronized HichainAuthManager getInstance(Context context) {
        if (instance == null) {
            instance = new HichainAuthManager();
        }
        return instance;
    }

    /**
     * The groups that share a trust relation with the given group, each as JSON with its groupType.
     * No group is kept here, so the list is empty.
     */
    public List<String> getRelatedGroupInfo(String groupId) {
        return new ArrayList<>();
    }

    public int cancelAuthRequest(long authReqId) {
        return 0;
    }

    public boolean processAuthData(HichainAuthCallback callback, long authReqId, byte[] data) {
        if (callback == null || data == null) {
            return false;
        }
        callback.onFinish(authReqId, 0, "");
        return true;
    }

    /**
     * Starts an authentication by handing the request to the callback for transmission to the
     * peer; the peer's answers come back through processAuthData.
     */
    public int authDevice(HichainAuthCallback callback, long authReqId, String params) {
        if (callback == null || params == null) {
            return -1;
        }
        return callback.onTransmit(authReqId, params.getBytes(StandardCharsets.UTF_8)) ? 0 : -1;
    }
}
