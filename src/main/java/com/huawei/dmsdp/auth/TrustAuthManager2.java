/*
 * Runs a device-authentication handshake with one peer at a time through HichainAuthManager,
 * carrying the handshake bytes over channel type 4 of ChannelManagerProxy. startAuth posts to a
 * private worker thread, where startAuthOnThread records the device, listener, a fresh
 * AuthCallback and a new request id, then calls authDevice. Outgoing bytes leave through
 * AuthCallback.onTransmit, and peer bytes arrive in dataListener, which feeds them back with
 * processAuthData under the current id. A finish with op code 1 or 2 stores the session key from
 * the JSON result in SessionKeyStore and reports onAuthSuccess. Failure paths cancel the request,
 * report onAuthFailure, then clear connectingDevice and authSeqId; this reset must come after the
 * listener call so it still receives the device.
 */
package com.huawei.dmsdp.auth;

import android.os.Handler;
import android.os.HandlerThread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.common.channel.DataListener;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.security.deviceauth.HichainAuthManager;

public class TrustAuthManager2 {
    private static final String TAG = "AGENT_TrustAuthManager";

    /**
     * Id of the request in progress, or 0 when there is none. Every AuthCallback method compares
     * its authReqId against it, and abortAuth and resetConnectionState set it back to 0.
     */
    private long authSeqId = 0;

    /**
     * Last request id handed out by startAuthOnThread. It only grows, so every request gets its
     * own id.
     */
    private long lastAuthSeqId = 0;

    /**
     * Replaced by a new instance on each start and passed to Hichain in both authDevice and
     * processAuthData.
     */
    AuthCallback authCallback;

    HichainAuthManager hichainManager;

    /**
     * Non-null while an authentication is underway. startAuthOnThread ignores new requests while
     * it is set, and onTransmit sends to this device.
     */
    InnerDMSDPDevice connectingDevice = null;

    AuthListener authListener = null;

    /**
     * Runs startAuthOnThread and cleanupIfConnecting one at a time on a single worker thread, in
     * the order they were posted.
     */
    private Handler authHandler = null;

    /**
     * True from an accepted authDevice call until success or abortAuth. stopAuth reads it to
     * decide whether to cancel at Hichain.
     */
    private boolean authing = false;

    private final ChannelManagerProxy channelManager;

    public interface AuthListener {
        void onAuthSuccess(InnerDMSDPDevice device);

        void onAuthFailure(InnerDMSDPDevice device);
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance and its worker
     * thread are created lazily, and JVM class initialization makes that creation happen once.
     */
    static final class TrustAuthManagerHolder {
        private static final TrustAuthManager2 INSTANCE = new TrustAuthManager2();
    }

    /**
     * get instance of TrustAuthManager2
     *
     * @return instance
     */
    public static TrustAuthManager2 getInstance() {
        return TrustAuthManagerHolder.INSTANCE;
    }

    /**
     * single construction
     */
    private TrustAuthManager2() {
        // The thread must be started before getLooper is called, because the Handler needs that
        // looper.
        HandlerThread workerThread = new HandlerThread(TrustAuthManager2.class.getSimpleName());
        workerThread.start();
        authHandler = new Handler(workerThread.getLooper());

        hichainManager = HichainAuthManager.getInstance(DmsdpUtils.getContext());

        channelManager = ChannelManagerProxy.getInstance();
        // Field initializers run before this constructor body, so dataListener, declared below, is
        // already built when it is registered here.
        channelManager.setDataListener(4, dataListener);
    }

    private DataListener dataListener = new DataListener() {
        @Override
        public void onDataReceived(InnerDMSDPDevice device, byte[] data) {
            DmsdpLog.logInfo(TAG, "onDataReceived.");
            if (device == null) {
                DmsdpLog.logError(TAG, "device is null");
                return;
            }

            TrustAuthManager2 manager = TrustAuthManager2.this;

            // Incoming data is tied to whichever request is current when it arrives, not to an id
            // carried in the data.
            long authReqId = manager.authSeqId;
            DmsdpLog.logDebug(TAG, "processReceivedData, begin");
            if (manager.hichainManager == null) {
                DmsdpLog.logError(TAG, "Hichain instance is null");
                // Cancel first, then notify, then reset. Resetting earlier would hand the listener
                // a null device.
                manager.abortAuth(authReqId);
                manager.authListener.onAuthFailure(manager.connectingDevice);
                manager.resetConnectionState();
                return;
            }
            if (manager.authCallback == null) {
                DmsdpLog.logError(TAG, "mAuthCallback is null");
                manager.abortAuth(authReqId);
                if (manager.authListener != null) {
                    manager.authListener.onAuthFailure(manager.connectingDevice);
                }
                manager.resetConnectionState();
                return;
            }
            if (!manager.hichainManager.processAuthData(manager.authCallback, authReqId, data)) {
                DmsdpLog.logError(TAG, "processData return fail");
                manager.abortAuth(authReqId);
                manager.authListener.onAuthFailure(manager.connectingDevice);
                manager.resetConnectionState();
            }
        }
    };

    /**
     * Callbacks from Hichain. An id mismatch cancels the reported request and also ends the
     * current attempt with onAuthFailure and a reset.
     */
    final class AuthCallback implements HichainAuthManager.HichainAuthCallback {
        @Override
        public void onSessionKeyReturned(long authReqId, byte[] sessionKey) {
            // Only the id is logged. The key that gets stored is the one parsed from the result in
            // onFinish.
            DmsdpLog.logDebug(TAG, "Hichain sessionId = " + authReqId);
        }

        @Override
        public String onRequest(long authReqId, int opCode, String reqParams) {
            DmsdpLog.logDebug(TAG, "onRequest, begin, authReqId = " + authReqId + ", authForm = " + opCode);
            // Returns null to every request from Hichain.
            return null;
        }

        /**
         * callback of hichain
         *
         * @param authReqId sessionId
         * @param data      receivedData
         */
        @Override
        public boolean onTransmit(long authReqId, byte[] data) {
            DmsdpLog.logDebug(TAG, "onTransmit begin, authID = " + authReqId);
            if (authReqId != authSeqId) {
                DmsdpLog.logError(TAG, "onTransmit session error");
                abortAuth(authReqId);
                authListener.onAuthFailure(connectingDevice);
                resetConnectionState();
                return false;
            }
            if (data == null) {
                DmsdpLog.logError(TAG, "the recv data is invalid");
                abortAuth(authReqId);
                authListener.onAuthFailure(connectingDevice);
                resetConnectionState();
                return false;
            }
            // Sent on type 4, the same type dataListener is registered for, so the peer's replies
            // come back into processAuthData.
            channelManager.sendData(connectingDevice, 4, data);
            return true;
        }

        /**
         * callback of hichain
         *
         * @param authReqId    sessionId
         * @param operationCode operation code
         * @param authReturn   result of authentication
         */
        @Override
        public void onFinish(long authReqId, int operationCode, String authReturn) {
            DmsdpLog.logDebug(TAG, "onFinish begin, authID = " + authReqId + ",authForm = " + operationCode);
            if (authReqId != authSeqId) {
                DmsdpLog.logError(TAG, "onFinish session error");
                abortAuth(authReqId);
                authListener.onAuthFailure(connectingDevice);
                resetConnectionState();
                return;
            }
            // Op codes 1 and 2 share one path. Code 0 and unknown codes are only logged and leave
            // all state as it is.
            switch (operationCode) {
                case 1:
                case 2:
                    DmsdpLog.logDebug(TAG, "Tcis auth finish");
                    DmsdpLog.logDebug(TAG, "handleTcisResult begin");
                    if (authReturn == null) {
                        DmsdpLog.logError(TAG, "authReturn is null");
                        abortAuth(authReqId);
                        authListener.onAuthFailure(connectingDevice);
                        resetConnectionState();
                        return;
                    }
                    byte[] sessionKey;
                    try {
                        // JSONException from parsing authReturn or reading "sessionKey" ends the
                        // authentication as a failure.
                        String sessionKeyStr = JSON.parseObject(authReturn).getString("sessionKey");
                        sessionKey = DmsdpUtils.hexToBytes(sessionKeyStr);
                    } catch (JSONException e) {
                        abortAuth(authReqId);
                        authListener.onAuthFailure(connectingDevice);
                        resetConnectionState();
                        DmsdpLog.logError(TAG, "JSON parse fail.");
                        return;
                    }

                    // Read into a local once. If connectingDevice was cleared first, for example
                    // by stopAuth's cleanup, the method returns without storing the key or
                    // notifying anyone.
                    InnerDMSDPDevice device = connectingDevice;
                    if (device == null) {
                        DmsdpLog.logError(TAG, "connecting device already cleared");
                        return;
                    }
                    // The key is filed under the peer's deviceId and type 4.
                    SessionKeyStore.getInstance().saveSessionKey(device.deviceId, 4, sessionKey);

                    // The success path does not call abortAuth, so the authing flag is cleared
                    // here, and resetConnectionState zeroes authSeqId after the listener has run.
                    setAuthState(false);
                    authListener.onAuthSuccess(device);
                    resetConnectionState();
                    break;
                case 0:
                    DmsdpLog.logDebug(TAG, "HiChain auth finish");
                    break;
                default:
                    DmsdpLog.logError(TAG, "unknown authForm" + operationCode);
                    break;
            }
        }

        /**
         * hichain error callback
         *
         * @param authReqId    sessionId
         * @param operationCode operation code
         * @param errorCode    error code
         * @param errorReturn  result of error
         */
        @Override
        public void onError(long authReqId, int operationCode, int errorCode, String errorReturn) {
            DmsdpLog.logDebug(TAG, "onError begin, authID = " + authReqId
                    + ", authForm = " + operationCode
                    + ", errorCode = " + errorCode);
            if (authReqId != authSeqId) {
                DmsdpLog.logError(TAG, "onFinish session error");
                abortAuth(authReqId);
                authListener.onAuthFailure(connectingDevice);
                resetConnectionState();
                return;
            }
            switch (operationCode) {
                case 1:
                case 2:
                    DmsdpLog.logDebug(TAG, "Tcis auth error");
                    DmsdpLog.logDebug(TAG, "handleTcisError begin");
                    // A null errorReturn is only logged. The teardown below runs in either case.
                    if (errorReturn == null) {
                        DmsdpLog.logError(TAG, "errorReturn is null");
                    }
                    abortAuth(authReqId);
                    authListener.onAuthFailure(connectingDevice);
                    resetConnectionState();
                    break;
                // Errors for op code 0 are only logged, so the attempt stays open.
                case 0:
                    DmsdpLog.logDebug(TAG, "HiChain auth error");
                    break;
                default:
                    DmsdpLog.logError(TAG, "unknown authForm" + operationCode);
                    break;
            }
        }
    }

    /**
     * start Authentication
     *
     * @param device device info
     * @param listener call back
     */
    public synchronized void startAuth(InnerDMSDPDevice device, AuthListener listener) {
        // A null device returns without invoking the listener.
        if (device == null) {
            DmsdpLog.logDebug(TAG, "null input argument.");
            return;
        }
        DmsdpLog.logDebug(TAG, "start auth device:" + DmsdpUtils.maskSensitive(device.deviceId));
        // startAuth returns before authentication begins. The outcome arrives later through the
        // listener, on the worker thread or a Hichain callback thread.
        authHandler.post(() -> startAuthOnThread(device, listener));
    }

    /**
     * start Authentication
     *
     * @param device device info
     * @param listener call back
     */
    private void startAuthOnThread(InnerDMSDPDevice device, AuthListener listener) {
        DmsdpLog.logDebug(TAG, "start auth device in auth thread");
        // The second request is dropped, and its listener is never called.
        if (connectingDevice != null) {
            DmsdpLog.logError(TAG, "Device is connecting:");
            return;
        }
        connectingDevice = device;
        authListener = listener;
        authCallback = new AuthCallback();
        // The pre-increment skips 0, which marks "no request". Starting from lastAuthSeqId 0, the
        // first request gets id 1 and the next gets id 2.
        authSeqId = ++lastAuthSeqId;
        long authReqId = authSeqId;
        DmsdpLog.logDebug(TAG, "startTcisAuthSameId begin, seqId = " + authReqId);
        // These early failures happen before Hichain knows of the request, so there is nothing to
        // cancel and abortAuth is not called.
        if (hichainManager == null) {
            DmsdpLog.logError(TAG, "HichainAuthManager is null");
            authListener.onAuthFailure(connectingDevice);
            resetConnectionState();
            return;
        }
        if (authCallback == null) {
            DmsdpLog.logError(TAG, "authCallback is null");
            authListener.onAuthFailure(connectingDevice);
            resetConnectionState();
            return;
        }
        String paramJson = buildAuthRequestParam();
        if (paramJson == null) {
            DmsdpLog.logError(TAG, "generate request parameter fail");
            authListener.onAuthFailure(connectingDevice);
            resetConnectionState();
            return;
        }
        // A non-zero return means Hichain rejected the request, so it is cancelled before the
        // failure is reported.
        if (hichainManager.authDevice(authCallback, authReqId, paramJson) != 0) {
            DmsdpLog.logDebug(TAG, "authDevice fail!");
            abortAuth(authReqId);
            authListener.onAuthFailure(connectingDevice);
            resetConnectionState();
            return;
        }
        // Set only once Hichain has accepted the request.
        setAuthState(true);
    }

    /**
     * stop authentication
     */
    public synchronized void stopAuth() {
        DmsdpLog.logDebug(TAG, "stop auth device.");
        // The cancel runs at once on the caller's thread. The state cleanup is queued behind any
        // startAuthOnThread still pending, so an auth started just before stopAuth is cleared as
        // well. The listener is not told.
        if (isAuthing()) {
            abortAuth(authSeqId);
        }
        authHandler.post(() -> cleanupIfConnecting());
    }

    private void cleanupIfConnecting() {
        if (connectingDevice == null) {
            return;
        }
        resetConnectionState();
    }

    /**
     * Abort Auth Device
     */
    final void abortAuth(long seqId) {
        DmsdpLog.logDebug(TAG, "abortAuthDevice, authReqId = " + seqId);
        // authSeqId is zeroed only when a manager exists. The authing flag is cleared in every
        // case.
        HichainAuthManager manager = hichainManager;
        if (manager != null) {
            DmsdpLog.logDebug(TAG, "cancelAuthRequest, result = " + manager.cancelAuthRequest(seqId));
            authSeqId = 0;
        }

        setAuthState(false);
    }

    /**
     * authListener and authCallback are left in place and are replaced by the next start.
     */
    final void resetConnectionState() {
        connectingDevice = null;
        authSeqId = 0;
    }

    /**
     * Builds the JSON auth request from the package name, authForm and device udid. Returns null
     * when the udid is empty or JSONObject throws JSONException.
     */
    private static String buildAuthRequestParam() {
        DmsdpLog.logDebug(TAG, "genTcisSameIdRequestParam begin");
        try {
            // Produces an object with servicePkgName, authForm set to 1, and deviceId set to this
            // device's udid.
            JSONObject jsonParam = new JSONObject();
            String packageName = DmsdpUtils.getDmsdpPackageName();
            DmsdpLog.logDebug(TAG, "get Package Name = " + packageName);
            jsonParam.put("servicePkgName", packageName);
            jsonParam.put("authForm", Integer.valueOf(1));
            String deviceId = DmsdpUtils.getDeviceUdid();
            if (deviceId.length() == 0) {
                DmsdpLog.logError(TAG, "getMyDeviceId fail");
                return null;
            }
            jsonParam.put("deviceId", deviceId);
            return jsonParam.toString();
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "create json fail.");
        }
        return null;
    }

    /**
     * Synchronized on the instance, the same monitor used by startAuth and stopAuth.
     */
    private synchronized void setAuthState(boolean isAuthing) {
        DmsdpLog.logDebug(TAG, "setAuthState, state = " + isAuthing);
        this.authing = isAuthing;
    }

    private synchronized boolean isAuthing() {
        DmsdpLog.logDebug(TAG, "getAuthState, state = " + authing);
        return this.authing;
    }
}
