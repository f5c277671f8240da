/*
 * Negotiates an authentication mode with a peer over data channel 3 and reports the outcome
 * through a callback. The singleton registers a channel 3 listener when it is built. Incoming data
 * is processed at once if startNegotiAuthMode has set a device and callback; otherwise the latest
 * payload is buffered and replayed by the next start. Processing parses a JSON object and reads
 * auth_mode, accepting only 0, 1 or 2. It reports success or failure to the callback, clears the
 * active device, and on success sends the mode back with an acknowledgement. AUTH_LOCK guards the
 * active device and the buffered payload that both paths share.
 */
package com.huawei.dmsdpdevice.auth;

import com.huawei.common.channel.DataListener;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.json.core.JsonException;
import com.json.core.JsonObject;

import java.io.UnsupportedEncodingException;

/**
 * Auth Mode Agent
 */
public class AuthModeManager {
    private static final String CHARSET_NAME = "UTF-8";

    /**
     * Accepted auth_mode values are 0, 1 and 2; any other value fails negotiation.
     */
    private static final int AUTH_MODE_SAME_ACCOUNT = 1;

    private static final int AUTH_MODE_DIFF_ACCOUNT = 2;

    private static final int AUTH_MODE_NO_ACCOUNT = 0;

    /**
     * Mode reported with every failure; it shares the value 0 with AUTH_MODE_NO_ACCOUNT, so a
     * receiver must check the result code to tell a failure from a no-account success.
     */
    private static final int AUTH_MODE_UNKNOWN = 0;

    private static final int AUTH_REPLY_ACK = 1;

    /**
     * Result codes passed to onConfirmResult: 0 means success and 1 means failure.
     */
    private static final int AUTH_CONFIRM_FAILED = 1;

    private static final int AUTH_CONFIRM_SUCCESS = 0;

    private static final String KEY_AUTH_MODE = "auth_mode";

    private static final String KEY_AUTH_REPLY = "auth_reply";

    private static final String TAG = "AGENT_AuthModeManager";

    /**
     * Static lock guarding mAuthDevice, isNeedReply and mRecvData, shared by caller threads and
     * the channel listener.
     */
    private static final Object AUTH_LOCK = new Object();

    private final ChannelManagerAgent mChannelManager;

    /**
     * Non-null while a negotiation is active; another start is rejected until processing finishes
     * or stopNegotiAuthMode clears it.
     */
    private InnerDMSDPDevice mAuthDevice = null;

    /**
     * Set together with mRecvData when data arrives before any negotiation starts; only the most
     * recent payload is kept.
     */
    private boolean isNeedReply = false;

    private byte[] mRecvData = null;

    private AuthModeResultCallback mAuthModeCallback;

    private AuthModeManager() {
        DmsdpLog.logInfo(TAG, "AuthModeManager init.");
        mChannelManager = ChannelManagerAgent.getInstance();
        // mDataListener is an instance field initializer, so it is already assigned when this
        // constructor body runs; replies go back on the same channel 3.
        mChannelManager.setDataListener(3, mDataListener);
    }

    public static AuthModeManager getInstance() {
        // The holder class is initialized by the JVM on first access, so the instance is created
        // once and lazily.
        return AuthModeInnerClass.INSTANCE;
    }

    /**
     * start Negotiation AuthMode
     *
     * @param device DMSDPDevice
     * @param callback AuthModeResultCallback
     */
    public synchronized void startNegotiAuthMode(InnerDMSDPDevice device, AuthModeResultCallback callback) {
        // Null arguments are ignored without touching any negotiation already in progress.
        if (device == null || callback == null) {
            DmsdpLog.logDebug(TAG, "null input argument.");
            return;
        }
        DmsdpLog.logDebug(TAG, "start negotiation authMode, device:" + UtilAgent.maskSensitive(device.deviceId));
        synchronized (AUTH_LOCK) {
            if (mAuthDevice != null) {
                DmsdpLog.logError(TAG, "the authMode is being negotiated.");
                return;
            }
            mAuthDevice = device;
            mAuthModeCallback = callback;

            // Replays a payload that arrived before negotiation began. Processing also clears
            // mAuthDevice, so the negotiation ends inside this call, and the buffer is emptied so
            // the payload is not handled twice.
            if (isNeedReply && mRecvData != null) {
                DmsdpLog.logInfo(TAG, "auth device is not null,then send reply");
                processNegotiationData(mAuthDevice, mRecvData);
                isNeedReply = false;
                mRecvData = null;
            }
        }
    }

    /**
     * stop Negotiation AuthMode
     */
    public synchronized void stopNegotiAuthMode() {
        DmsdpLog.logDebug(TAG, "stop negotiation authMode.");
        synchronized (AUTH_LOCK) {
            // Drops the active device and any buffered payload so a later start does not replay
            // stale data; the callback field is left as it is.
            mAuthDevice = null;
            isNeedReply = false;
            mRecvData = null;
        }
    }

    private void handleAuthModeFinished() {
        synchronized (AUTH_LOCK) {
            // Clearing only the device is enough to let the next startNegotiAuthMode proceed.
            mAuthDevice = null;
        }
    }

    private void sendAuthReplyData(InnerDMSDPDevice device, int mode, int reply) {
        byte[] authReply = packageReplyData(mode, reply);
        mChannelManager.sendData(device, 3, authReply);
        DmsdpLog.logInfo(TAG, "Send reply data to peer.");
    }

    private void processNegotiationData(InnerDMSDPDevice device, byte[] recvData) {
        DmsdpLog.logDebug(TAG, "Receive negotiation data from peer.");
        // Every exit of this method reports exactly one result to the callback and then clears the
        // active device.
        JsonObject jsonObject = UtilAgent.parseJsonObject(recvData);
        if (jsonObject == null) {
            DmsdpLog.logError(TAG, "json is null");
            mAuthModeCallback.onConfirmResult(device, AUTH_CONFIRM_FAILED, AUTH_MODE_UNKNOWN);
            handleAuthModeFinished();
            return;
        }

        int authMode;
        try {
            // A missing key or a non-integer value raises JsonException or NumberFormatException;
            // both are reported as failure with the unknown mode.
            authMode = jsonObject.getInt(KEY_AUTH_MODE);
        } catch (JsonException e) {
            authMode = AUTH_MODE_UNKNOWN;
            DmsdpLog.logWarning(TAG, "Can't deserialize data.");
            mAuthModeCallback.onConfirmResult(device, AUTH_CONFIRM_FAILED, authMode);
            handleAuthModeFinished();
            return;
        } catch (NumberFormatException e) {
            authMode = AUTH_MODE_UNKNOWN;
            DmsdpLog.logWarning(TAG, "Error parsing data.");
            mAuthModeCallback.onConfirmResult(device, AUTH_CONFIRM_FAILED, authMode);
            handleAuthModeFinished();
            return;
        }

        DmsdpLog.logDebug(TAG, "authMode = " + String.valueOf(authMode));

        // For example, {"auth_mode":2} passes and is confirmed with mode 2, while {"auth_mode":5}
        // is rejected here.
        if (authMode != AUTH_MODE_NO_ACCOUNT
                && authMode != AUTH_MODE_SAME_ACCOUNT
                && authMode != AUTH_MODE_DIFF_ACCOUNT) {
            DmsdpLog.logError(TAG, "auth mode is invalid");
            mAuthModeCallback.onConfirmResult(device, AUTH_CONFIRM_FAILED, AUTH_MODE_UNKNOWN);
            handleAuthModeFinished();
            return;
        }

        // The callback runs and the device is cleared before the acknowledgement is sent to the
        // peer.
        mAuthModeCallback.onConfirmResult(device, AUTH_CONFIRM_SUCCESS, authMode);
        handleAuthModeFinished();
        sendAuthReplyData(device, authMode, AUTH_REPLY_ACK);
    }

    private byte[] packageReplyData(int mode, int reply) {
        JsonObject jsonObject = new JsonObject();
        // Starts empty, so either exception leaves a zero-length reply that is still sent.
        byte[] replyData = new byte[0];
        try {
            jsonObject.put(KEY_AUTH_MODE, Integer.valueOf(mode));
            jsonObject.put(KEY_AUTH_REPLY, Integer.valueOf(reply));
            // For mode 2, the result is the UTF-8 text of a JSON object holding auth_mode 2 and
            // auth_reply 1.
            replyData = jsonObject.toString().getBytes(CHARSET_NAME);
        } catch (JsonException e) {
            DmsdpLog.logError(TAG, "create json fail.");
            return replyData;
        } catch (UnsupportedEncodingException e) {
            DmsdpLog.logError(TAG, "get byte fail:" + jsonObject.toString());
            return replyData;
        }

        return replyData;
    }

    private DataListener mDataListener = new DataListener() {
        @Override
        public void onDataReceived(InnerDMSDPDevice device, byte[] receivedData) {
            if (device == null || receivedData == null) {
                DmsdpLog.logError(TAG, "device or received data is null");
                return;
            }
            DmsdpLog.logInfo(TAG, "onDataReceived, device:" + UtilAgent.maskSensitive(device.deviceId));
            // With no active negotiation the payload is buffered instead of processed, overwriting
            // any earlier buffered payload.
            synchronized (AUTH_LOCK) {
                if (mAuthDevice == null) {
                    DmsdpLog.logInfo(TAG, "onDataReceived but auth device is null.");
                    isNeedReply = true;
                    mRecvData = receivedData;
                    return;
                }
            }
            // Runs outside AUTH_LOCK and uses the device the data came from rather than
            // mAuthDevice.
            processNegotiationData(device, receivedData);
        }
    };

    /**
     * AuthModeInnerClass
     */
    static class AuthModeInnerClass {
        /**
         * Created when getInstance first touches this holder class.
         */
        private static final AuthModeManager INSTANCE = new AuthModeManager();

        private AuthModeInnerClass() {
        }
    }

    /**
     * CallBack for AuthMode Result
     */
    public interface AuthModeResultCallback {
        /**
         * when AuthMode confirm result
         *
         * @param device DMSDPDevice
         * @param result int
         * @param commonAuthMode int
         */
        void onConfirmResult(InnerDMSDPDevice device, int result, int commonAuthMode);
    }
}
