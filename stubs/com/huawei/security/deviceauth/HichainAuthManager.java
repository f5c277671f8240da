// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
// An authentication runs as a two-message exchange: the initiator sends its request with a random
// nonce, the responder checks it against its own request (from onRequest) and answers with its
// nonce, and each side then finishes with the session key SHA-256(initiator nonce, responder nonce).
package com.huawei.security.deviceauth;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HichainAuthManager {
    private static HichainAuthManager instance;

    private final SecureRandom random = new SecureRandom();

    // the nonce each initiator sent, until the responder's answer arrives
    private final Map<HichainAuthCallback, byte[]> started = new ConcurrentHashMap<>();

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
     * The groups made through HwDeviceGroupManager that are the given id or hold it as a member,
     * each as JSON with its groupType.
     */
    public List<String> getRelatedGroupInfo(String groupId) {
        return HwDeviceGroupManager.relatedGroups(groupId);
    }

    public int cancelAuthRequest(long authReqId) {
        return 0;
    }

    public boolean processAuthData(HichainAuthCallback callback, long authReqId, byte[] data) {
        if (callback == null || data == null) {
            return false;
        }
        JSONObject message;
        try {
            message = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return false;
        }
        if (message == null || message.getString("nonce") == null) {
            return false;
        }
        int authForm = message.getIntValue("authForm");
        byte[] peerNonce = HexFormat.of().parseHex(message.getString("nonce"));
        byte[] ownNonce = started.remove(callback);
        if (ownNonce != null) {
            finish(callback, authReqId, authForm, ownNonce, peerNonce);
            return true;
        }
        String request = callback.onRequest(authReqId, authForm, message.toJSONString());
        JSONObject own = request == null ? null : JSON.parseObject(request);
        if (own == null || own.getIntValue("authForm") != authForm) {
            callback.onError(authReqId, authForm, -1, "auth form refused");
            return true;
        }
        ownNonce = nonce();
        JSONObject reply = new JSONObject();
        reply.put("authForm", authForm);
        reply.put("nonce", HexFormat.of().formatHex(ownNonce));
        if (!callback.onTransmit(authReqId, reply.toJSONString().getBytes(StandardCharsets.UTF_8))) {
            return false;
        }
        finish(callback, authReqId, authForm, peerNonce, ownNonce);
        return true;
    }

    /**
     * Starts an authentication by handing the request, with this side's nonce, to the callback
     * for transmission to the peer; the peer's answer comes back through processAuthData.
     */
    public int authDevice(HichainAuthCallback callback, long authReqId, String params) {
        if (callback == null || params == null) {
            return -1;
        }
        JSONObject request;
        try {
            request = JSON.parseObject(params);
        } catch (JSONException e) {
            return -1;
        }
        byte[] nonce = nonce();
        started.put(callback, nonce);
        request.put("nonce", HexFormat.of().formatHex(nonce));
        return callback.onTransmit(authReqId, request.toJSONString().getBytes(StandardCharsets.UTF_8)) ? 0 : -1;
    }

    private byte[] nonce() {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        return nonce;
    }

    private static void finish(HichainAuthCallback callback, long authReqId, int authForm, byte[] first,
        byte[] second) {
        byte[] key;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(first);
            key = digest.digest(second);
        } catch (NoSuchAlgorithmException e) {
            callback.onError(authReqId, authForm, -1, null);
            return;
        }
        JSONObject result = new JSONObject();
        result.put("sessionKey", HexFormat.of().formatHex(key, 0, 16));
        callback.onFinish(authReqId, authForm, result.toJSONString());
    }
}
