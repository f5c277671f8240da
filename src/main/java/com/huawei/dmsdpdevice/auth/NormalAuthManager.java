/*
 * Runs one device authentication at a time on a dedicated handler thread. It first exchanges a
 * short pre-auth packet over channel 2 and then hands the remaining traffic to HichainAdapter.
 * startAuthDevice registers mDataListener, which sends the peer's first packet to
 * receivePreAuthData and every later packet to the adapter. An untrusted peer raises a connection
 * request (event 117) and waits up to 30 s for acceptConnection; a trusted peer, or an accepted
 * request, goes on to authConnection, which either reuses trust or shows a six-digit PIN. The
 * adapter reports back through mHiChainCallBack, and success, failure, either timeout and stop all
 * end in handleAuthFinished, which resets the shared state.
 */
package com.huawei.dmsdpdevice.auth;

import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.common.channel.DataListener;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.controller.DMSDPListenerReceiverAgent;
import com.huawei.dmsdpdevice.controller.ReceiverManager;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.devicedb.DeviceOperator;
import com.huawei.dmsdpsdk.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NormalAuthManager {

    private static final String TAG = "AGENT_NormalAuthManager";

    private static final String CHARSET_NAME = "UTF-8";

    private static final String PIN_MAP_KEY = "pin_code";

    /**
     * Header bytes that come before the id in a pre-auth packet: the trust flag and the id length.
     */
    private static final int PREFIX_LEN = 2;

    /**
     * Number of failed adapter results after which onDeviceAuthFail is reported; earlier failures
     * reinitialize the adapter instead.
     */
    private static final int MAX_RETRY_TIMES = 3;

    private static final int PIN_CODE_LENGTH = 6;

    private static final int PIN_CODE_RANGE = 10;

    /**
     * Milliseconds the user has to accept a connection request before mAuthConfirmTimeout fails
     * the attempt.
     */
    private static final int AUTH_CONFIRM_TIMEOUT = 30000;

    /**
     * Milliseconds from acceptConnection until mAuthTimeout fails an attempt that has not
     * finished.
     */
    private static final int MAX_AUTH_TIMEOUT = 45000;

    private static NormalAuthManager sInstance;

    /**
     * Bound to the auth thread's looper; start, stop and accept make their state changes here in
     * posting order, and both timeouts are posted here.
     */
    private Handler mMsgHandler;

    /**
     * Device being authenticated; while it is non-null an attempt is in progress, so
     * startAuthDevice ignores new requests until handleAuthFinished clears it.
     */
    private InnerDMSDPDevice mAuthDevice = null;

    private HichainAdapter mHichainAdapter;

    /**
     * True from startAuthDevice until a valid pre-auth packet arrives; mDataListener uses it to
     * route incoming data.
     */
    private boolean isWaitingReply = false;

    /**
     * UTF-8 bytes of the local device id, sent after the two header bytes.
     */
    private byte[] mSelfId;

    private int mRetryTimes = 0;

    private AuthResultCallback mAuthResultCallback = null;

    private final ChannelManagerAgent mChannelManager;

    /**
     * Pre-auth packet kept while the connection request waits for acceptance; acceptConnection
     * replays it.
     */
    private byte[] mAuthDataBytes;

    /**
     * Set while a request dialog is pending and cleared by acceptance, the confirm timeout or
     * handleAuthFinished, so a late acceptConnection does nothing.
     */
    private boolean isAuthRequestValid = false;

    /**
     * Whether the adapter already trusts the peer, read from the adapter in receivePreAuthData.
     */
    private boolean isLocalTrust;

    private NormalAuthManager() {
        HandlerThread authThread = new HandlerThread(NormalAuthManager.class.getSimpleName());
        authThread.start();
        mMsgHandler = new Handler(authThread.getLooper());
        mChannelManager = ChannelManagerAgent.getInstance();
        // Field initializers run before the constructor body, so mHiChainCallBack is already set
        // when it is passed here.
        mHichainAdapter = HichainAdapter.getInstance(mHiChainCallBack);
        String localId = DeviceManager2.getInstance().getLocalDevice().deviceId;
        try {
            mSelfId = localId.getBytes(CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            DmsdpLog.logError(TAG, "getIDBytes err:" + e.getLocalizedMessage());
        }
    }

    public static synchronized NormalAuthManager getInstance() {
        DmsdpLog.logInfo(TAG, "Get authmanager instance.");
        if (sInstance == null) {
            sInstance = new NormalAuthManager();
        }
        return sInstance;
    }

    public synchronized void startAuthDevice(final InnerDMSDPDevice device, final AuthResultCallback callback) {
        if (device == null || callback == null) {
            DmsdpLog.logDebug(TAG, "null input argument.");
            return;
        }
        DmsdpLog.logDebug(TAG, "start auth device:" + UtilAgent.maskSensitive(device.deviceId));
        // The check and the assignments run on the auth thread, so they are ordered with stop and
        // accept; a second start during an attempt is dropped there with only a log.
        mMsgHandler.post(new Runnable() {
            @Override
            public void run() {
                DmsdpLog.logDebug(TAG, "start auth device in auth thread");
                if (mAuthDevice != null) {
                    DmsdpLog.logError(TAG, "Device is connecting:");
                    return;
                }
                mAuthDevice = device;
                mAuthResultCallback = callback;
                isWaitingReply = true;
                mRetryTimes = 0;
                // Registers for channel 2, the same channel used to send pre-auth and adapter
                // data.
                mChannelManager.setDataListener(2, mDataListener);
            }
        });
    }

    public synchronized void stopAuthDevice() {
        DmsdpLog.logDebug(TAG, "stop auth device.");
        mMsgHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAuthDevice == null) {
                    return;
                }
                // Both timeouts are cancelled first so neither can fire against a later attempt; a
                // stopped attempt reports no callback result.
                mMsgHandler.removeCallbacks(mAuthConfirmTimeout);
                mMsgHandler.removeCallbacks(mAuthTimeout);
                handleAuthFinished();
            }
        });
    }

    public synchronized void removeAuthDevice(String deviceId) {
        if (deviceId == null) {
            DmsdpLog.logDebug(TAG, "Remove device id is null");
            return;
        }
        DmsdpLog.logDebug(TAG, "remove auth device:" + UtilAgent.maskSensitive(deviceId));
        try {
            byte[] idBytes = deviceId.getBytes(CHARSET_NAME);
            // Removes the peer from the adapter's trusted set, so its next attempt cannot take the
            // trusted path in authConnection.
            mHichainAdapter.deleteTrustPeer(idBytes);
        } catch (UnsupportedEncodingException e) {
            DmsdpLog.logError(TAG, "getIDBytes err:" + e.getLocalizedMessage());
        }
    }

    private int getPermissionType(InnerDMSDPDevice device) {
        // Defaults to 1 when property 1025 is absent or not an Integer; only acceptConnection sets
        // it, so a trusted peer that skipped the dialog keeps the default.
        int type = 1;
        Object property = device.getProperty(1025);
        if (property instanceof Integer) {
            type = (Integer) property;
        }
        return type;
    }

    private final HichainAdapter.IAuthCallback mHiChainCallBack = new HichainAdapter.IAuthCallback() {
        @Override
        public void onDataTransmit(byte[] data) {
            DmsdpLog.logInfo(TAG, "onDataTransmit:" + data.length);
            mChannelManager.sendData(mAuthDevice, 2, data);
        }

        @Override
        public void onSetResult(int resultCode, byte[] sessionKey) {
            DmsdpLog.logInfo(TAG, "onSetResult:" + resultCode);
            // On success the key is stored both in DeviceInfo for the business id and in
            // SessionKeyStore. The device is then persisted only for permission type 1; any other
            // type deletes its trust, so the next connection asks again.
            if (resultCode == 0) {
                final DeviceInfo deviceInfo = new DeviceInfo(mAuthDevice.deviceId);
                deviceInfo.setDeviceType(1);
                deviceInfo.setSessionKey(mAuthDevice.deviceId, sessionKey);
                LocalInfoCollector.Holder.getInstance().setDeviceInfo(deviceInfo, mAuthDevice.businessId);
                SessionKeyStore.getInstance().saveSessionKey(mAuthDevice.deviceId, mAuthDevice.businessId, sessionKey);

                mAuthResultCallback.onDeviceAuthSuccess(mAuthDevice);
                if (getPermissionType(mAuthDevice) == 1) {
                    DeviceOperator.getInstance().addDevice(mAuthDevice);
                } else {
                    removeAuthDevice(mAuthDevice.deviceId);
                }
                mMsgHandler.removeCallbacks(mAuthTimeout);
                handleAuthFinished();
            } else {
                // Every failed result counts: the first and second failures reinitialize the
                // adapter, and the third reports failure and ends the attempt.
                mRetryTimes++;
                if (mRetryTimes >= MAX_RETRY_TIMES) {
                    mAuthResultCallback.onDeviceAuthFail(mAuthDevice);
                    mMsgHandler.removeCallbacks(mAuthTimeout);
                    handleAuthFinished();
                } else {
                    mHichainAdapter.initHandler(null, null);
                }
            }
        }
    };

    private void handleAuthFinished() {
        // These notifications run before mAuthDevice is cleared, because both helpers find their
        // receivers through it and return early when it is null.
        showPinDialog("");
        if (isAuthRequestValid) {
            isAuthRequestValid = false;
            showRequestConnectionDialog(false);
        }
        mAuthDevice = null;
        isWaitingReply = false;
        mHichainAdapter.destroyHandler();
    }

    private final DataListener mDataListener = new DataListener() {
        @Override
        public void onDataReceived(InnerDMSDPDevice device, byte[] data) {
            DmsdpLog.logInfo(TAG, "onDataReceived:" + isWaitingReply);
            if (mAuthDevice == null) {
                DmsdpLog.logInfo(TAG, "onDataReceived but auth device is null.");
                return;
            }
            // The first packet after start is the peer's pre-auth header; once that header passes
            // the checks, all further data belongs to the adapter.
            if (isWaitingReply) {
                receivePreAuthData(data);
            } else {
                mHichainAdapter.processReceiveData(data);
            }
        }
    };

    private static String generatePinCode() {
        SecureRandom random = new SecureRandom();
        StringBuffer pinCode = new StringBuffer();
        // Each of the six digits is drawn independently from 0–9, so leading zeros are kept, e.g.
        // "042917".
        for (int i = 0; i < PIN_CODE_LENGTH; i++) {
            int temp = random.nextInt(PIN_CODE_RANGE);
            pinCode.append(temp);
        }
        return pinCode.toString();
    }

    // Pre-auth packet: [trust flag][local id length][local id bytes]
    private void sendPreAuthData(boolean isTrustPeer) {
        // For a 16-byte id the packet is 18 bytes: the flag, the value 16, then the id.
        byte[] dataBytes = new byte[mSelfId.length + 2];
        dataBytes[0] = isTrustPeer ? (byte) 0x01 : (byte) 0x00;
        dataBytes[1] = (byte) mSelfId.length;
        System.arraycopy(mSelfId, 0, dataBytes, PREFIX_LEN, mSelfId.length);
        mChannelManager.sendData(mAuthDevice, 2, dataBytes);
        DmsdpLog.logInfo(TAG, "Send pre auth data to peer.");
    }

    private void receivePreAuthData(byte[] data) {
        DmsdpLog.logInfo(TAG, "Receive pre auth data from peer length:" + data.length);
        // A packet shorter than the header, or one whose declared id length exceeds the bytes
        // after it, is ignored and isWaitingReply stays true, so the next packet is checked again;
        // e.g. length 10 with data[1]=12 is rejected because 12 > 8.
        if (data.length < 2) {
            return;
        }
        if (data[1] > data.length - 2) {
            DmsdpLog.logInfo(TAG, "Data length is invalid in receive data.");
            return;
        }
        isWaitingReply = false;
        byte[] deviceId = mAuthDevice.deviceId.getBytes(StandardCharsets.UTF_8);
        isLocalTrust = mHichainAdapter.isTrustPeer(deviceId);
        DmsdpLog.logInfo(TAG, "receivePreAuthData localTrust is " + isLocalTrust);
        // An untrusted peer needs user consent: the packet is kept, event 117 is sent and the 30 s
        // confirm timeout starts, and authConnection waits for acceptConnection.
        if (!isLocalTrust) {
            this.mAuthDataBytes = data;
            isAuthRequestValid = true;
            showRequestConnectionDialog(true);
            mMsgHandler.postDelayed(mAuthConfirmTimeout, AUTH_CONFIRM_TIMEOUT);
        } else {
            DmsdpLog.logInfo(TAG, "receivePreAuthData authConnection.");
            authConnection(data);
        }
    }

    private void authConnection(byte[] data) {
        byte flagByte = data[0];
        byte[] deviceId = mAuthDevice.deviceId.getBytes(StandardCharsets.UTF_8);
        // Trust is reused only when both sides agree, that is local trust and peer flag 1.
        // Otherwise a new PIN is shown and the local flag is still sent, so the peer learns
        // whether this side trusted it.
        if (isLocalTrust && flagByte == 1) {
            DmsdpLog.logInfo(TAG, "Is trust peer authentication.");
            sendPreAuthData(true);
            mHichainAdapter.initHandler(deviceId, "");
        } else {
            DmsdpLog.logInfo(TAG, "first authentication.");
            String generatePinCode = generatePinCode();
            showPinDialog(generatePinCode);
            mHichainAdapter.initHandler(deviceId, generatePinCode);
            sendPreAuthData(isLocalTrust);
        }
    }

    private final Runnable mAuthTimeout = new Runnable() {
        @Override
        public void run() {
            DmsdpLog.logInfo(TAG, "Come to auth timeout.");
            // Returns early when the timeout fires after the attempt has already ended.
            if (mAuthDevice == null) {
                return;
            }
            mAuthResultCallback.onDeviceAuthFail(mAuthDevice);
            handleAuthFinished();
        }
    };

    private final Runnable mAuthConfirmTimeout = new Runnable() {
        @Override
        public void run() {
            // Cleared before the null check, so a later acceptConnection is rejected even when no
            // attempt is active.
            isAuthRequestValid = false;
            DmsdpLog.logInfo(TAG, "mAuthConfirmTimeout.");
            if (mAuthDevice == null) {
                return;
            }
            showRequestConnectionDialog(false);
            mAuthResultCallback.onDeviceAuthFail(mAuthDevice);
            handleAuthFinished();
        }
    };

    public interface AuthResultCallback {
        void onDeviceAuthFail(InnerDMSDPDevice device);

        void onDeviceAuthSuccess(InnerDMSDPDevice device);

        void onResetPeerDeviceId(InnerDMSDPDevice device, String changedDeviceId);
    }

    public void acceptConnection(final int permissionType) {
        mMsgHandler.post(new Runnable() {
            @Override
            public void run() {
                // Rejects acceptances that come after the confirm timeout, after the attempt
                // ended, or a second time for the same request.
                if (!isAuthRequestValid) {
                    DmsdpLog.logInfo(TAG, "acceptConnection timeout.");
                    return;
                }

                if (mAuthDevice == null) {
                    DmsdpLog.logWarning(TAG, "acceptConnection mAuthDevice is null.");
                    return;
                }
                isAuthRequestValid = false;
                mMsgHandler.removeCallbacks(mAuthConfirmTimeout);
                DmsdpLog.logDebug(TAG, "acceptConnection permissionType is " + permissionType);
                // Stored where getPermissionType reads it when the adapter reports success.
                mAuthDevice.putProperty(1025, Integer.valueOf(permissionType));
                authConnection(mAuthDataBytes);
                mMsgHandler.postDelayed(mAuthTimeout, MAX_AUTH_TIMEOUT);
            }
        });
    }

    private void showRequestConnectionDialog(boolean canAccept) {
        DmsdpLog.logInfo(TAG, "Show request connection dialog:" + canAccept);
        InnerDMSDPDevice device = mAuthDevice;
        if (device != null) {
            // 117 is sent when a request is raised, and 118 when it is withdrawn by a timeout or
            // by the end of the attempt.
            int takeoverEvent = canAccept ? 117 : 118;
            ReceiverManager.getInstance().notifyDeviceChange(
                    device.businessId, device, takeoverEvent, null);
        }
    }

    private void showPinDialog(String pinCode) {
        DmsdpLog.logInfo(TAG, "Show pin dialog.");
        Map<String, Object> info = new HashMap<String, Object>();
        info.put(PIN_MAP_KEY, pinCode);
        InnerDMSDPDevice device = mAuthDevice;
        if (device == null) {
            DmsdpLog.logError(TAG, "auth device is null");
            return;
        }

        final List<DMSDPListenerReceiverAgent> receivers = ReceiverManager.getInstance()
                .getReceiversByBusinessId(device.businessId);
        if (receivers.isEmpty()) {
            DmsdpLog.logError(TAG, "receiver list is empty");
            return;
        }
        // Receivers registered for event 113 get the PIN exclusively; only when none is registered
        // does it go to every receiver of the business id.
        boolean instanceOfReceiver = false;
        for (DMSDPListenerReceiverAgent agent : receivers) {
            if (agent.gettakeoverEvent() == 113) {
                instanceOfReceiver = true;
                agent.onDeviceChange(device, 113, info);
            }
        }
        if (instanceOfReceiver) {
            return;
        }
        for (DMSDPListenerReceiverAgent agent : receivers) {
            agent.onDeviceChange(device, 113, info);
        }
    }
}
