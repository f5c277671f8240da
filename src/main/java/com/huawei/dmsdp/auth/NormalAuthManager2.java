/*
 * Authenticates peer devices one at a time. Callers queue requests, and a background handler
 * thread starts the next one only while no device is current. When the helper reports a
 * connection, the listener registers dataListener on the auth channel and sends either a plain
 * pre-auth message with a 30 s timeout or, in extend mode, a version offer. Replies are routed by
 * their first byte. If both sides report trust, the peer is authenticated directly; otherwise a
 * PIN view is shown. Success, failure, timeout, stop and cancel all end in resetAuthState, which
 * posts the next queued request.
 */
package com.huawei.dmsdp.auth;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.common.channel.DataListener;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.profile.ProfileOperator;
import com.huawei.dmsdp.util.ConnectRequestQueue;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.hichain.HichainHelper;
import com.huawei.security.deviceauth.OperationParameter;

import java.util.Objects;

/**
 * 功能描述：互信认证管理
 */
public class NormalAuthManager2 implements AuthController {
    private static final String TAG = "PROXY_NormalAuthManager";

    /**
     * Milliseconds the plain pre-auth exchange waits for the peer's reply before timeoutRunnable
     * reports an exception.
     */
    private static final int WAIT_PREAUTH_TIME_OUT = 30 * 1000;

    /**
     * Command bytes 101, 102 and 103 sit at index 0 of every extend-mode message, and dataListener
     * switches on that unsigned byte.
     */
    private static final int VERSION_VALUE = 101;

    private static final int PRE_AUTH_VALUE = 102;

    private static final int HICHAIN_VALUE = 103;

    private static final int CURRENT_VERSION_VALUE = 0;
    
    private static final int VERSION_V1 = 1;

    private static final int POS_VERSION = 1;   // 版本

    private static final int POS_DATA_LENGTH = 2;   // 长度

    private static final String VERSION_INVALID = "receive version data is invalid";

    /**
     * Version message header: command, version, then two length bytes. Version 0 is exactly these
     * 4 bytes, version 1 adds an auth-mode byte (5 bytes), and version 2 adds kit-auth and
     * session-key flags (7 bytes).
     */
    private static final int VERSION_START_LENGTH_EXTEND = 4;

    private static final int VERSION_V1_LEN = VERSION_START_LENGTH_EXTEND + 1;

    private static final int VERSION_V2_LEN = VERSION_V1_LEN + 2;

    private static final int VERSION_V2_POS_KIT_AUTH = 5;

    private static final int VERSION_V2_POS_SESSION_KEY = 6;

    private static final int POS_AUTH_MODE = 4;

    private static final int PREAUTH_POS_CMD = 0;

    private static final int PREAUTH_POS_VERSION = 1;

    private static final int PREAUTH_POS_DATA_LENGTH = 2;

    /**
     * Extend pre-auth layout: command, version, two length bytes, trust flag at 4, id length at 5,
     * id bytes from 6.
     */
    private static final int PREAUTH_VALUE_START_LEN_EXTEND = 6;

    private static final int PREAUTH_POS_TRUST_EXTEND = 4;

    private static final int PREAUTH_POS_DATA_LEN_EXTEND = 5;

    private static final int PREAUTH_POS_DATA_VALUE_EXTEND = 6;

    private static final int HICHAIN_POS_CMD = 0;

    private static final int HICHAIN_POS_VERSION = 1;

    private static final int HICHAIN_POS_DATA_LENGTH = 2;

    private static final int HICHAIN_POS_DATA = 4;

    private static final int HICHAIN_VALUE_START_LEN_EXTEND = 4;

    /**
     * Keeps the 4-byte header plus the payload length from overflowing int when onDataToSend
     * allocates its buffer.
     */
    private static final int MAX_ARRAY_LENGTH_SUPPORT = Integer.MAX_VALUE - HICHAIN_VALUE_START_LEN_EXTEND;

    /**
     * Channel type used both to send auth traffic and to register dataListener.
     */
    private static final int CHANNEL_TYPE_AUTH = 2;

    private static final int SESSION_KEY_SCENE = 4;

    /**
     * Property keys set on the current device from the two version-2 flags.
     */
    private static final int PROP_SUPPORT_KIT_AUTH = 5033;

    private static final int PROP_SUPPORT_SESSION_KEY_NEG = 5034;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static NormalAuthManager2 connManager;

    /**
     * Device now being authenticated. Null means idle, which lets authDeviceRunnable start the
     * next request.
     */
    private InnerDMSDPDevice authDevice;

    private ConnectRequestQueue authQueue;

    private final ChannelManagerProxy transport;

    /**
     * Set just before the plain pre-auth send and cleared when the reply arrives. While set,
     * non-extend data goes to handlePreAuthData instead of the helper.
     */
    private boolean awaitingPreAuthReply = false;

    private Handler handler = null;

    private AuthCallback authCallback = null;

    private PinAuthView pinAuth = null;

    private HichainHelper hichainHelper = null;

    /**
     * Filled by onSessionKeyReceived and stored by onAuthDone. It stays null if no key arrived.
     */
    private byte[] sessionKey;

    /**
     * Copied from the request's flag. It selects framed extend messages or raw plain messages in
     * both directions.
     */
    private boolean extendMode = false;

    /**
     * Taken from the peer's version message and written into the header of every outgoing extend
     * message.
     */
    private int negotiatedVersion = CURRENT_VERSION_VALUE;

    private NormalAuthManager2(Context context) {
        // Queue handling, stop, cancel, timeout and pre-auth replies all run on this one thread,
        // so they are serialised.
        HandlerThread thread = new HandlerThread(NormalAuthManager2.class.getSimpleName());
        thread.start();
        handler = new Handler(thread.getLooper());
        transport = ChannelManagerProxy.getInstance();
        // authListener is already set here, because instance field initializers run before the
        // constructor body.
        hichainHelper = new HichainHelper(context, authListener);
        authQueue = new ConnectRequestQueue();
    }

    /**
     * 获取认证管理类对象
     *
     * @return 认证管理类对象
     */
    public static NormalAuthManager2 getInstance() {
        // The class lock ensures only one instance is ever created.
        synchronized (NormalAuthManager2.class) {
            DmsdpLog.logInfo(TAG, "Get authmanager instance.");
            if (connManager == null) {
                connManager = new NormalAuthManager2(DmsdpUtils.getContext());
            }
            return connManager;
        }
    }

    /**
     * 添加认证设备
     *
     * @param device   设备对象
     * @param callback 设备回调
     * @param flag     对端是否支持扩展功能
     */
    public synchronized void addAuthDevice(InnerDMSDPDevice device, AuthCallback callback, boolean flag) {
        // Uses the normal PIN display mode by default.
        addAuthDevice(device, callback, flag, PinAuthView.PinMode.PIN_NORMAL);
    }

    /**
     * 添加设备
     *
     * @param device         DmsdpDevice
     * @param callback       设备回调
     * @param flag           对端是否支持扩展功能
     * @param pinDisplayMode 展示模式
     */
    public synchronized void addAuthDevice(InnerDMSDPDevice device, AuthCallback callback, boolean flag,
                                           PinAuthView.PinMode pinDisplayMode) {
        // A null device or callback is dropped without queueing anything.
        if (device == null || callback == null) {
            DmsdpLog.logDebug(TAG, "null input argument.");
            return;
        }

        DmsdpLog.logDebug(TAG, "Adding an authentication device to a queue:"
            + DmsdpUtils.maskSensitive(device.deviceId));
        ConnectRequestQueue.ConnectRequest request =
            new ConnectRequestQueue.ConnectRequest(device, callback, flag, pinDisplayMode);
        // The request is queued before posting, so if a device is in progress it waits until
        // resetAuthState posts the runnable again.
        boolean result = authQueue.requests.offer(request);
        DmsdpLog.logDebug(TAG, "Adding device callback result:" + result);
        handler.post(authDeviceRunnable);
    }

    private final Runnable authDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            DmsdpLog.logDebug(TAG, "mAuthDevice => " + authDevice);
            // Only an idle manager starts the next request, so the queue is drained one device at
            // a time.
            if (authDevice == null) {
                startNextAuth();
            }
        }
    };

    /**
     * 停止设备认证
     *
     * @param deviceId 设备id
     */
    public synchronized void stopAuth(String deviceId) {
        DmsdpLog.logDebug(TAG, "stop auth device.");
        // Posted so stopping is ordered with the other handler-thread steps.
        handler.post(() -> stopDevice(deviceId));
    }

    private void stopDevice(String deviceId) {
        // Only the current device with an equal id is stopped. Any other id is a no-op and leaves
        // queued requests untouched.
        if (authDevice != null && Objects.equals(authDevice.deviceId, deviceId)) {
            pinAuth.dismiss();
            handler.removeCallbacks(timeoutRunnable);
            resetAuthState();
        } else {
            DmsdpLog.logDebug(TAG, "mAuthDevice stopped.");
        }
    }

    private synchronized void startNextAuth() {
        // Takes one request per call; an empty queue does nothing.
        ConnectRequestQueue.ConnectRequest connectRequest = authQueue.requests.poll();
        if (connectRequest == null) {
            DmsdpLog.logDebug(TAG, "There is no data in the queue.");
            return;
        }

        InnerDMSDPDevice device = connectRequest.device;
        DmsdpLog.logDebug(TAG, "start auth device:" + DmsdpUtils.maskSensitive(device.deviceId));
        pinAuth = PinAuthView.create(connectRequest.callback, device.businessId);
        if (connectRequest.callback == PinAuthView.PinMode.PIN_QR) {
            hichainHelper.setRole(HichainHelper.AuthRole.SERVER);
        } else {
            hichainHelper.setRole(HichainHelper.AuthRole.CLIENT);
        }

        // Only an idle manager adopts the polled request and copies its callback and extend flag
        // into the shared state.
        if (authDevice != null) {
            DmsdpLog.logError(TAG, "Device is connecting:");
        } else {
            authDevice = device;
            authCallback = connectRequest.authInfo;
            extendMode = connectRequest.flag;
            // The result comes back through authListener, starting with onAuthSuccess.
            hichainHelper.startAuthDevice(authDevice);
        }
    }

    private final Runnable timeoutRunnable = () -> onAuthConfirmTimeout();

    private void onAuthConfirmTimeout() {
        DmsdpLog.logInfo(TAG, "mAuthConfirmTimeout.");
        // Does nothing if the attempt already ended. Otherwise it reports an exception and frees
        // the manager for the next request.
        if (authDevice == null) {
            return;
        }

        authCallback.onAuthException(authDevice);
        resetAuthState();
    }

    private void showPinDialogForFirstAuth() {
        // Both entry points open the same PIN view. They mark whether the plain or the extend
        // pre-auth path reached it.
        showPinInputDialog();
    }

    private void showPinDialogForTrustAuth() {
        showPinInputDialog();
    }

    private void showPinInputDialog() {
        DmsdpLog.logInfo(TAG, "Show pin input dialog.");
        // Local copy taken because this runs on another handler while resetAuthState may clear the
        // field.
        InnerDMSDPDevice des = authDevice;
        if (des == null) {
            DmsdpLog.logInfo(TAG, "authDevice is null");
            return;
        }
        pinAuth.init();
        pinAuth.startAuth(des, this);
    }

    private void resetAuthState() {
        // Clears per-device state and posts the next request. pinAuth, authCallback and
        // negotiatedVersion stay until the next request overwrites them.
        hichainHelper.resetAuthState();
        authDevice = null;
        sessionKey = null;
        extendMode = false;
        handler.post(authDeviceRunnable);
    }

    private DataListener dataListener = new DataListener() {
        @Override
        public void onDataReceived(final InnerDMSDPDevice device, final byte[] data) {
            DmsdpLog.logInfo(TAG, "onDataReceived:" + awaitingPreAuthReply);
            if (extendMode) {
                if (data == null || data.length == 0) {
                    DmsdpLog.logError(TAG, "received data is null or empty");
                    return;
                }

                // Masked to unsigned so command bytes compare correctly against the int constants.
                switch (data[0] & 0xFF) {
                    case VERSION_VALUE:
                        dealReceiveVersion(data);
                        break;
                    case PRE_AUTH_VALUE:
                        dealReceivePreAuthData(data);
                        break;
                    case HICHAIN_VALUE:
                        dealReceiveHicainData(data);
                        break;
                    default:
                        break;
                }
            } else {
                if (awaitingPreAuthReply) {
                    // Posted so reply handling is ordered with the timeout and with cancellation
                    // on the same thread.
                    handler.post(() -> handlePreAuthData(data));
                } else {
                    // Outside the pre-auth window, raw bytes are the helper's own protocol data.
                    hichainHelper.processData(data);
                }
            }
        }

        private void handlePreAuthData(byte[] data) {
            DmsdpLog.logInfo(TAG, "Receive pre auth data from peer.");
            if (data == null || data.length == 0) {
                DmsdpLog.logError(TAG, "received pre auth data is null or empty");
                return;
            }
            // Plain reply layout: byte 0 is the peer's trust flag, where 1 means it trusts us.
            byte isTrust = data[0];
            awaitingPreAuthReply = false;
            // The reply arrived, so the pending timeout must not fire.
            handler.removeCallbacks(timeoutRunnable);

            boolean isLocalTrust = hichainHelper.isTrustedPeer();
            DmsdpLog.logInfo(TAG, "receivePreAuthData isLocalTrust is " + isLocalTrust + ", isTrust is " + isTrust);
            // PIN entry is skipped only when both sides trust. Local true with peer 1
            // authenticates directly, while peer 0 or local false shows the PIN view.
            if (isLocalTrust && isTrust == 1) {
                DmsdpLog.logInfo(TAG, "Is trust peer authentication.");
                hichainHelper.authenticatePeer();
            } else {
                DmsdpLog.logInfo(TAG, "first authentication.");
                // The UI goes to the DmsdpUtils handler rather than this manager's thread.
                DmsdpUtils.getHandler().post(() -> showPinDialogForFirstAuth());
            }
        }
    };

    private void dealReceiveVersion(byte[] data) {
        if (data == null || data.length < VERSION_START_LENGTH_EXTEND) {
            DmsdpLog.logError(TAG, VERSION_INVALID);
            return;
        }

        // Read as a signed byte from index 1.
        negotiatedVersion = data[POS_VERSION];
        DmsdpLog.logInfo(TAG, "dealReceiveVersion negVersion: " + negotiatedVersion);
        // The length must match the version exactly: 0→4, 1→5, 2→7. For example, version 1 with 7
        // bytes is rejected, and so is any version above 2. No pre-auth reply is sent for a
        // rejected message.
        boolean versionLenOk = (negotiatedVersion == 0 && data.length == VERSION_START_LENGTH_EXTEND)
            || (negotiatedVersion == VERSION_V1 && data.length == VERSION_V1_LEN)
            || (negotiatedVersion == 2 && data.length == VERSION_V2_LEN);

        if (!versionLenOk) {
            DmsdpLog.logError(TAG, "receive version data len is invalid " + data.length);
            return;
        }

        if (negotiatedVersion > 0) {
            // Auth mode 3 selects the QR view with the server role; any other value selects the
            // normal view with the client role.
            byte authMode = data[POS_AUTH_MODE];
            // Integer.MAX_VALUE is used as the business id when no device is current.
            int businessId = Integer.MAX_VALUE;
            if (authDevice != null) {
                businessId = authDevice.businessId;
            }

            DmsdpLog.logInfo(TAG, "dealReceiveVersion authMode:" + authMode + " businessId:" + businessId);
            if (authMode == 3) {
                pinAuth = PinAuthView.create(PinAuthView.PinMode.PIN_QR, businessId);
                hichainHelper.setRole(HichainHelper.AuthRole.SERVER);
            } else {
                pinAuth = PinAuthView.create(PinAuthView.PinMode.PIN_NORMAL, businessId);
                hichainHelper.setRole(HichainHelper.AuthRole.CLIENT);
            }

        }

        InnerDMSDPDevice device = authDevice;
        // For version 2, a flag byte equal to 1 means supported. It is stored on the device only
        // when one is current.
        if (negotiatedVersion >= 2 && device != null) {
            byte kitAutnByte = data[VERSION_V2_POS_KIT_AUTH];
            byte sessionKeyByte = data[VERSION_V2_POS_SESSION_KEY];
            boolean bKitAuth = kitAutnByte == 1;
            DmsdpLog.logInfo(TAG, "dealReceiveVersion kitAuth: " + bKitAuth);
            device.putProperty(PROP_SUPPORT_KIT_AUTH, Boolean.valueOf(bKitAuth));

            boolean bSessionKeyNeg = sessionKeyByte == 1;
            DmsdpLog.logInfo(TAG, "dealReceiveVersion sessionKeyNeg: " + bSessionKeyNeg);
            device.putProperty(PROP_SUPPORT_SESSION_KEY_NEG, Boolean.valueOf(bSessionKeyNeg));
        }

        // Every accepted version message is answered with an extend pre-auth message.
        sendPreAuthDataExtend();
    }

    private void dealReceivePreAuthData(byte[] data) {
        DmsdpLog.logInfo(TAG, "dealReceivePreAuthData:Receive pre auth data from peer.");
        // Messages shorter than the 6-byte header are dropped before anything is read.
        if (data == null || data.length < PREAUTH_VALUE_START_LEN_EXTEND) {
            DmsdpLog.logError(TAG, "received pre auth data is invalid");
            return;
        }

        if (extendMode) {
            // The id length is read unsigned, so 0–255. A refused copy drops the whole message
            // before any trust decision.
            int length = data[PREAUTH_POS_DATA_LEN_EXTEND] & 0xFF;
            byte[] peerId = new byte[length];
            if (!DmsdpUtils.safeArrayCopy(data, PREAUTH_POS_DATA_VALUE_EXTEND, peerId, 0, length)) {
                DmsdpLog.logError(TAG, "invalid parameter");
                return;
            }

            // 用对端上报的id替换当前会话的peerId
            HichainHelper helper = hichainHelper;
            if (helper.sessionInfo == null) {
                DmsdpLog.logError("HichainHelper", "updateSessionPeerId:session is null");
            } else {
                DmsdpLog.logInfo("HichainHelper", "oldPeerId:"
                    + DmsdpUtils.maskSensitive(DmsdpUtils.bytesToUtf8String(helper.sessionInfo.getPeerId())));
                // The peer's reported id replaces the session's peer id before authentication goes
                // on.
                helper.sessionInfo.setPeerId(peerId);
                DmsdpLog.logInfo("HichainHelper", "newPeerId:"
                    + DmsdpUtils.maskSensitive(DmsdpUtils.bytesToUtf8String(helper.sessionInfo.getPeerId())));
            }
        } else {
            DmsdpLog.logDebug(TAG, "mIsExtendMode in dealReceivePreAuthData:" + extendMode);
        }

        // The trust flag at index 4 follows the same both-sides-trust rule as the plain path.
        byte isTrust = data[PREAUTH_POS_TRUST_EXTEND];
        DmsdpLog.logInfo(TAG, "dealReceivePreAuthData:remote isTrust:" + isTrust);
        boolean isLocalTrust = hichainHelper.isTrustedPeer();
        if (isLocalTrust && isTrust == 1) {
            DmsdpLog.logInfo(TAG, "Is trust peer authentication.");
            hichainHelper.authenticatePeer();
        } else {
            DmsdpLog.logInfo(TAG, "first authentication.");
            DmsdpUtils.getHandler().post(() -> showPinDialogForTrustAuth());
        }
    }

    private void dealReceiveHicainData(byte[] data) {
        DmsdpLog.logInfo(TAG, "dealReceiveHicainData");
        byte[] tmpByte = new byte[2];

        // Bytes 2–3 carry the payload length, decoded by bytesToShort.
        if (!DmsdpUtils.safeArrayCopy(data, HICHAIN_POS_DATA_LENGTH, tmpByte, 0, 2)) {
            DmsdpLog.logError(TAG, "invalid parameter");
            return;
        }

        int contentLength = DmsdpUtils.bytesToShort(tmpByte);
        if (contentLength < 0) {
            DmsdpLog.logError(TAG, "received contentLength is invalid");
            return;
        }

        // Exactly contentLength bytes are taken from index 4, so any trailing bytes are ignored.
        byte[] hichainData = new byte[contentLength];
        if (!DmsdpUtils.safeArrayCopy(data, HICHAIN_POS_DATA, hichainData, 0, contentLength)) {
            DmsdpLog.logError(TAG, "invalid parameter");
            return;
        }

        hichainHelper.processData(hichainData);
    }

    final void sendPreAuthDataExtend() {
        byte[] selfDevId = hichainHelper.getSelfId();
        // Example: an 8-byte self id gives a 14-byte message with length field 10 (trust byte +
        // id-length byte + 8) and byte 5 set to 8.
        byte[] mBytes = new byte[PREAUTH_VALUE_START_LEN_EXTEND + selfDevId.length];
        mBytes[PREAUTH_POS_CMD] = (byte) PRE_AUTH_VALUE;
        mBytes[PREAUTH_POS_VERSION] = (byte) negotiatedVersion;
        byte[] length = DmsdpUtils.shortToBytes(2 + selfDevId.length);
        System.arraycopy(length, 0, mBytes, PREAUTH_POS_DATA_LENGTH, 2);
        mBytes[PREAUTH_POS_TRUST_EXTEND] = hichainHelper.isTrustedPeer() ? (byte) 1 : (byte) 0;
        mBytes[PREAUTH_POS_DATA_LEN_EXTEND] = (byte) selfDevId.length;
        System.arraycopy(selfDevId, 0, mBytes, PREAUTH_POS_DATA_VALUE_EXTEND, selfDevId.length);

        // Sent to the current device on the auth channel. The peer's reply is parsed by
        // dealReceivePreAuthData.
        transport.sendData(authDevice, CHANNEL_TYPE_AUTH, mBytes);
        DmsdpLog.logInfo(TAG, "Send pre auth data extend to peer.");
    }

    private final HichainHelper.HichainListener authListener = new HichainHelper.HichainListener() {
        @Override
        public void onAuthSuccess() {
            // A late callback after reset is ignored.
            if (authDevice == null) {
                return;
            }

            DmsdpLog.logDebug(TAG, "Hichain is connected for authing.");
            // Registered only now, so every reply from here on reaches dataListener.
            transport.setDataListener(CHANNEL_TYPE_AUTH, dataListener);

            if (!extendMode) {
                int isTrust = hichainHelper.isTrustedPeer() ? 1 : 0;
                byte[] selfDevId = hichainHelper.getSelfId();
                // Plain pre-auth: [trust, id length, id...]. The waiting flag is set before
                // sending so the reply is routed correctly, then the timeout is armed.
                byte[] data = new byte[selfDevId.length + 2];
                data[0] = (byte) isTrust;
                data[1] = (byte) selfDevId.length;
                System.arraycopy(selfDevId, 0, data, 2, selfDevId.length);
                awaitingPreAuthReply = true;
                transport.sendData(authDevice, CHANNEL_TYPE_AUTH, data);
                DmsdpLog.logInfo(TAG, "Send pre auth data to peer.");

                handler.postDelayed(timeoutRunnable, WAIT_PREAUTH_TIME_OUT);
            } else {
                // Extend mode offers version 2 with a zero payload length. The peer's version
                // reply drives dealReceiveVersion.
                byte[] tmpByte = new byte[VERSION_START_LENGTH_EXTEND];
                byte[] tLength = DmsdpUtils.shortToBytes(0);
                int maxVer = 2;
                tmpByte[0] = (byte) VERSION_VALUE;
                tmpByte[1] = (byte) maxVer;
                System.arraycopy(tLength, 0, tmpByte, POS_DATA_LENGTH, 2);
                transport.sendData(authDevice, CHANNEL_TYPE_AUTH, tmpByte);
                DmsdpLog.logInfo(TAG, "Send version to peer.");
            }
        }

        @Override
        public void onDataToSend(byte[] data) {
            // Plain mode sends helper bytes unwrapped. Extend mode wraps them as command 103,
            // negotiated version, two-byte length, then payload.
            if (!extendMode) {
                transport.sendData(authDevice, CHANNEL_TYPE_AUTH, data);
                return;
            }

            if (data.length > MAX_ARRAY_LENGTH_SUPPORT) {
                DmsdpLog.logError(TAG, "invalid array length");
                return;
            }

            byte[] sendData = new byte[HICHAIN_VALUE_START_LEN_EXTEND + data.length];
            sendData[HICHAIN_POS_CMD] = (byte) HICHAIN_VALUE;
            sendData[HICHAIN_POS_VERSION] = (byte) negotiatedVersion;
            byte[] length = DmsdpUtils.shortToBytes(data.length);
            System.arraycopy(length, 0, sendData, HICHAIN_POS_DATA_LENGTH, 2);
            System.arraycopy(data, 0, sendData, HICHAIN_POS_DATA, data.length);

            transport.sendData(authDevice, CHANNEL_TYPE_AUTH, sendData);
        }

        @Override
        public void onInputError() {
            // Wrong input only tells the PIN view. The attempt and the current device stay active.
            DmsdpLog.logInfo(TAG, "onAuthFailed in");
            pinAuth.onAuthFailed();
        }

        @Override
        public void onAuthFailed() {
            DmsdpLog.logInfo(TAG, "onAuthException in");
            // Ends the attempt: the view shows the error, the caller is told, and the next request
            // is started.
            pinAuth.onAuthError();
            authCallback.onAuthException(authDevice);
            resetAuthState();
        }

        @Override
        public void onTrustNumExceeded() {
            DmsdpLog.logInfo(TAG, "onAuthOverTrustNum in");
            // Releases bound devices, then restarts the same device if it is still current.
            hichainHelper.releaseAuthDevices();
            if (authDevice != null && authCallback != null) {
                DmsdpLog.logInfo(TAG, "Restart auth device");
                hichainHelper.startAuthDevice(authDevice);
            }
        }

        @Override
        public void onSessionKeyReceived(byte[] skey) {
            DmsdpLog.logInfo(TAG, "onSessionKeyReturned in");
            sessionKey = skey;
        }

        @Override
        public void onAuthDone() {
            DmsdpLog.logInfo(TAG, "onAuthSuccess in");
            // The key is stored before success is reported. It may be null if onSessionKeyReceived
            // never ran.
            SessionKeyStore.getInstance().saveSessionKey(authDevice.deviceId, SESSION_KEY_SCENE, sessionKey);
            authCallback.onAuthSuccess(authDevice);
            // The authenticated device is recorded in the profile before the state is reset.
            ProfileOperator.getInstance().putDevice(authDevice);
            pinAuth.dismiss();
            resetAuthState();
        }
    };

    /**
     * 添加绑定设备对端id
     *
     * @param deviceId deviceId
     * @return 0表示设置成功，-1表示当前没有认证设备
     */
    @Override
    public int addPeer(String deviceId) {
        // Returns -1 only when no device is current.
        if (authDevice == null) {
            DmsdpLog.logError(TAG, "Set PIN for null device");
            return -1;
        }

        HichainHelper helper = hichainHelper;
        // With no session, the call only logs and still returns 0.
        if (helper.sessionInfo == null) {
            DmsdpLog.logError("HichainHelper", "setAuthPin:mSessionInfo is null");
        } else {
            helper.releaseAuthDevices();
            DmsdpLog.logInfo("HichainHelper", "setAuthPin for hichain " + helper.role);
            // For role 1 the value is kept in responseData for later; any other role binds
            // immediately with a new operation parameter.
            if (helper.role == 1) {
                // 暂存PIN，稍后再绑定
                helper.responseData = deviceId;
            } else {
                OperationParameter parameter = new OperationParameter(helper.sessionInfo);
                parameter.setCallbackHandler(helper.hichainCallback);
                int bindPeer = helper.authManager.bindPeer(parameter, deviceId, 16);
                // Any result other than this constant is logged as a failure. The return value is
                // unaffected.
                if (bindPeer != -2147483642) {
                    DmsdpLog.logError("HichainHelper", "hichain bindPeer failed " + bindPeer);
                }
            }
        }
        // Returns 0 whenever a device is current, whatever the binding outcome.
        return 0;
    }

    /**
     * 取消认证
     */
    @Override
    public void cancelAuth() {
        // The view is dismissed on the calling thread. The state cleanup is posted to the handler
        // thread.
        if (pinAuth != null) {
            pinAuth.dismiss();
        }
        handler.post(() -> onCancelAuth());
    }

    private void onCancelAuth() {
        DmsdpLog.logInfo(TAG, "cancelAuth in");
        // The timeout is removed even when no device is current. Only an active attempt reports an
        // exception and resets.
        handler.removeCallbacks(timeoutRunnable);
        if (authDevice == null) {
            return;
        }

        authCallback.onAuthException(authDevice);
        resetAuthState();
    }

    /**
     * 删除设备
     *
     * @param deviceId 设备id
     */
    public synchronized void removeDevice(String deviceId) {
        // A null id is ignored. A missing helper is created again before the device is removed.
        if (deviceId == null) {
            DmsdpLog.logDebug(TAG, "Remove device id is null");
            return;
        }

        if (hichainHelper == null) {
            hichainHelper = new HichainHelper(DmsdpUtils.getContext(), authListener);
        }

        hichainHelper.removeAuthDevice(deviceId);
    }

    /**
     * 认证管理类回调内容
     */
    public interface AuthCallback {
        /**
         * 认证成功
         *
         * @param device 设备
         */
        void onAuthSuccess(InnerDMSDPDevice device);

        /**
         * 认证异常
         *
         * @param device 设备
         */
        void onAuthException(InnerDMSDPDevice device);
    }
}
