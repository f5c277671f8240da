/*
 * Drives peer authentication and trust-record cleanup against HwDeviceAuthManager for the
 * MSDPVideoCall service type. Work that needs the auth service is posted to a private
 * HandlerThread. startAuthDevice records the peer; once the service is connected, syncAuthDevices
 * registers the local user, builds a SessionInfo with a random session id and calls onAuthSuccess.
 * removeAuthDevice queues ids whose stored trust records are deleted in a later sync pass. While
 * disconnected, each request asks the service to connect, and the connect callback runs
 * syncAuthDevices to drain what was queued. hichainCallback filters service events by the current
 * session id and turns result codes into HichainListener calls.
 */
package com.huawei.dmsdp.util.hichain;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.auth.NormalAuthManager2;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.security.deviceauth.ConfirmParams;
import com.huawei.security.deviceauth.HwDevAuthCallback;
import com.huawei.security.deviceauth.HwDevAuthConnectionCallback;
import com.huawei.security.deviceauth.HwDeviceAuthManager;
import com.huawei.security.deviceauth.OperationCode;
import com.huawei.security.deviceauth.OperationParameter;
import com.huawei.security.deviceauth.SessionInfo;
import com.huawei.security.deviceauth.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class HichainHelper {
    private static final String TAG = "HichainHelper";

    private static final String SERVICE_TYPE = "MSDPVideoCall";

    /**
     * Bound to the HandlerThread started in the constructor; connection changes and queued
     * requests run there in posting order.
     */
    Handler handler = null;

    private Context context;

    public HwDeviceAuthManager authManager; // 单例

    private UserInfo userInfo;

    /**
     * Guards removeDeviceIdList, which is filled on the handler thread and drained by
     * syncAuthDevices.
     */
    private final Object removeLock = new Object();

    // 当前正在释放设备队列
    private List<String> removeDeviceIdList = new ArrayList<String>();

    /**
     * Guards pendingList; takePendingList hands it out and resets it to null under this lock.
     */
    private final Object outLock = new Object();

    private List<String> pendingList = null;

    // 认证流程中使用
    private String currentDeviceId = "";

    // 当前认证设备是否需要创建会话
    private boolean sessionRequested = false;

    /**
     * Written only by tasks posted from the connection callback. Decides whether a request runs
     * syncAuthDevices directly or first asks the service to connect.
     */
    boolean serviceConnected = false;

    /**
     * 0 for CLIENT and 1 for SERVER, as mapped by roleToInt.
     */
    public int role;

    public SessionInfo sessionInfo = null;

    /**
     * Confirmation payload returned to the service for a BIND request; cleared by resetAuthState.
     */
    public String responseData = null;

    HichainListener listener = null;

    public HwDevAuthCallback hichainCallback = new HwDevAuthCallback() {
        @Override
        public void onOperationFinished(String sessionId, OperationCode operationCode, int result, byte[] payLoad) {
            DmsdpLog.logInfo(TAG, "Hichain operaion finish op:" + operationCode + " result:" + result);
            // Events for any session other than the one built by makeSession are ignored.
            if (!sessionId.equals(sessionInfo.getSessionId())) {
                DmsdpLog.logError(TAG, "onOperationFinished session error");
                return;
            }
            if (operationCode == OperationCode.BIND || operationCode == OperationCode.AUTHENTICATE) {
                if (listener == null) {
                    DmsdpLog.logError(TAG, "hichain helper listener is null");
                    return;
                }
                if (result == 0) {
                    DmsdpLog.logInfo(TAG, "Authentication success.");
                    // For AUTHENTICATE the payload is forwarded as the session key before
                    // onAuthDone; a successful BIND only reports completion.
                    if (operationCode == OperationCode.AUTHENTICATE) {
                        listener.onSessionKeyReceived(payLoad);
                    }
                    listener.onAuthDone();
                    // Clearing the current device id means a later syncAuthDevices will not start
                    // another session for it.
                    resetAuthState();
                } else if (result == 251658257 || result == 251658241 || result == -16777203
                        || result == 1 || result == -268435443) {
                    // These listed codes are reported as input errors; the auth state is kept, so
                    // the current device id and response data stay set.
                    DmsdpLog.logInfo(TAG, "Authentication input error.");
                    listener.onInputError();
                } else if (result == -268435448) {
                    DmsdpLog.logInfo(TAG, "Authentication over max trust num");
                    listener.onTrustNumExceeded();
                } else {
                    DmsdpLog.logInfo(TAG, "Authentication exception");
                    // Any other failure clears the auth state before notifying the listener.
                    resetAuthState();
                    listener.onAuthFailed();
                }
            } else {
                DmsdpLog.logError(TAG, "Op code is not expected:" + operationCode);
            }
        }

        @Override
        public boolean onDataTransmit(String sessionId, byte[] data) {
            DmsdpLog.logInfo(TAG, "onDataTransmit to send data");
            if (!sessionId.equals(sessionInfo.getSessionId())) {
                DmsdpLog.logError(TAG, "onDataTransmit session error");
                return false;
            }
            // Outgoing protocol data is handed to the listener for delivery to the peer.
            listener.onDataToSend(data);
            return true;
        }

        @Override
        public void onSessionKeyReturned(String sessionId, byte[] sessionKey) {
            DmsdpLog.logInfo(TAG, "onSessionKeyReturned for hichain");
            if (!sessionId.equals(sessionInfo.getSessionId())) {
                DmsdpLog.logError(TAG, "onSessionKeyReturned session error");
                return;
            }
            listener.onSessionKeyReceived(sessionKey);
        }

        @Override
        public ConfirmParams onReceiveRequest(String sessionId, OperationCode operationCode) {
            DmsdpLog.logInfo(TAG, "onReceiveRequest code:" + operationCode);
            if (!sessionId.equals(sessionInfo.getSessionId())) {
                DmsdpLog.logError(TAG, "onReceiveRequest session error");
                return new ConfirmParams(-2147483643, "", 16);
            }
            String confirmData = "";
            if (operationCode == OperationCode.BIND) {
                int mWaitCount = 0;
                // Gives responseData up to three 10 ms sleeps, about 30 ms in all, to be set by
                // another thread; an interrupted sleep is logged and the loop continues.
                while (responseData == null && mWaitCount < 3) { // 等待回复数据，最多3次，每次10ms
                    mWaitCount++;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        DmsdpLog.logError(TAG, "onReceiveRequest:sleep InterruptedException " + e
                                .getLocalizedMessage());
                    }
                }
                if (responseData != null) {
                    confirmData = responseData;
                }
            }
            // Carries the response data for BIND once set, otherwise an empty string, which is
            // also the case for every other operation code.
            return new ConfirmParams(-2147483642, confirmData, 16);
        }
    };

    public HichainHelper(Context context, HichainListener listener) {
        this.context = context;
        this.listener = listener;
        // Starts as CLIENT until setRole changes it.
        this.role = roleToInt(AuthRole.CLIENT);

        HandlerThread thread = new HandlerThread(NormalAuthManager2.class.getSimpleName());
        thread.start();
        handler = new Handler(thread.getLooper());

        authManager = HwDeviceAuthManager.getInstance(this.context, new HwDevAuthConnectionCallback() {
            @Override
            public void onServiceDisconnected() {
                DmsdpLog.logInfo(TAG, "hichain service is disconnected");
                // Connection changes are posted to the handler so they are ordered with the
                // requests that read serviceConnected.
                handler.post(() -> resetServiceConnected());
            }

            private void resetServiceConnected() {
                serviceConnected = false;
            }

            @Override
            public void onServiceConnected() {
                DmsdpLog.logInfo(TAG, "hichain service is connected");
                handler.post(() -> markConnected());
            }

            private void markConnected() {
                serviceConnected = true;
                // Connecting drains whatever was requested while disconnected: a pending session
                // request and queued removals.
                syncAuthDevices();
            }
        });

        DeviceManager selfID = DeviceManager.getInstance();
        // The local device id, as UTF-8 bytes, becomes the auth id of the user registered by
        // syncAuthDevices; userInfo stays null if encoding fails.
        String udid = selfID.localDevice.deviceId;
        try {
            userInfo = new UserInfo(SERVICE_TYPE, udid.getBytes("UTF-8"), 1);
        } catch (UnsupportedEncodingException e) {
            DmsdpLog.logError(TAG, "udid getIDBytes err:" + e.getLocalizedMessage());
        }
    }

    public void setRole(AuthRole authRole) {
        this.role = roleToInt(authRole);
    }

    public boolean isTrustedPeer() {
        if (sessionInfo == null) {
            DmsdpLog.logError(TAG, "isTrust:mSessionInfo is null");
            return false;
        }
        // The peer id of the current session is looked up as a trust record of this service type.
        UserInfo userInfo = new UserInfo(SERVICE_TYPE, sessionInfo.getPeerId(), 0);
        return authManager.isTrustPeer(userInfo, null, true);
    }

    public boolean authenticatePeer() {
        if (sessionInfo == null) {
            DmsdpLog.logError(TAG, "authenticatePeer:mSessionInfo is null");
            return false;
        }
        OperationParameter operationParameter = new OperationParameter(sessionInfo);
        operationParameter.setCallbackHandler(hichainCallback);
        // Starts authentication asynchronously; true only means the request was issued, and the
        // outcome arrives through hichainCallback.
        authManager.authenticatePeer(operationParameter, null, 16);
        return true;
    }

    public void processData(byte[] data) {
        if (sessionInfo == null) {
            DmsdpLog.logError(TAG, "processReceivedData:session is null");
            return;
        }
        OperationParameter operationParameter = new OperationParameter(sessionInfo);
        operationParameter.setCallbackHandler(hichainCallback);
        // Feeds data received from the peer into the session; replies come back through
        // onDataTransmit.
        authManager.processReceivedData(operationParameter, data);
    }

    public void startAuthDevice(final InnerDMSDPDevice device) {
        DmsdpLog.logInfo(TAG, "startAuthDevice:Hichain is connected:" + serviceConnected);
        // Posted so that currentDeviceId and sessionRequested are set on the handler thread, in
        // order with connection events.
        handler.post(() -> this.authDevice(device));
    }

    private void authDevice(final InnerDMSDPDevice device) {
        currentDeviceId = device.deviceId;
        // Marks that the next syncAuthDevices must register and build a session for this device.
        sessionRequested = true;

        if (serviceConnected) {
            syncAuthDevices();
        } else {
            authManager.connectDeviceAuthService();
        }
    }

    public byte[] getSelfId() {
        // Returns an empty array when no session exists yet.
        byte[] udid = new byte[0];
        if (sessionInfo == null) {
            DmsdpLog.logError(TAG, "updateSessionPeerId:session is null");
            return udid;
        }
        udid = sessionInfo.getSelfId();
        return udid;
    }

    public synchronized void removeAuthDevice(String deviceId) {
        if (deviceId == null) {
            DmsdpLog.logDebug(TAG, "Remove device id is null");
            return;
        }
        DmsdpLog.logDebug(TAG, "remove auth device:" + DmsdpUtils.maskSensitive(deviceId));
        // Only queues the id; the deletion happens in a later syncAuthDevices, run directly when
        // connected or after the service connects.
        handler.post(() -> this.pushRemoveDeviceId(deviceId));
    }

    private void pushRemoveDeviceId(String removeDeviceId) {
        synchronized (removeLock) {
            removeDeviceIdList.add(removeDeviceId);
            DmsdpLog.logDebug(TAG, "pushRemoveDeivceId:mRemoveDeviceIdList size=" + removeDeviceIdList.size());
        }
        if (serviceConnected) {
            syncAuthDevices();
        } else {
            authManager.connectDeviceAuthService();
        }
    }

    public void releaseAuthDevices() {
        DmsdpLog.logDebug(TAG, "releaseAuthDevices");
        handler.post(() -> this.releaseAuthDevicesInternal());
    }

    private void releaseAuthDevicesInternal() {
        if (!serviceConnected) {
            authManager.connectDeviceAuthService();
        } else {
            DmsdpLog.logDebug(TAG, "Hichain is connected for authing.");
            // Trust records are listed as hex strings of UTF-8 device ids and are decoded before
            // comparison.
            List<String> idList = authManager.listTrustPeers(null, SERVICE_TYPE, 0, null,
                    true);
            // Acts only when 100 or more records exist. It then queues at most one removal per
            // call: the first record, or the next one if the first is the device currently being
            // authenticated.
            if (idList != null && idList.size() >= 100) {
                for (String id : idList) {
                    byte[] authByte = DmsdpUtils.hexToBytes(id);
                    try {
                        String removedevice = new String(authByte, "UTF-8");
                        DmsdpLog.logDebug(TAG, "releaseAuthDevices device id:" + DmsdpUtils.maskSensitive(removedevice));
                        if (currentDeviceId.isEmpty()) {
                            removeAuthDevice(removedevice);
                            break;
                        } else if (currentDeviceId.equals(removedevice)) {
                            DmsdpLog.logDebug(TAG, "can't release current auth device.");
                            continue;
                        } else {
                            removeAuthDevice(removedevice);
                            break;
                        }
                    } catch (UnsupportedEncodingException e) {
                        DmsdpLog.logError(TAG, "encoding device id err");
                    }
                }
            }
        }
    }

    /**
     * Only the device id and the pending response data are cleared; sessionInfo and
     * sessionRequested are left as they are.
     */
    public void resetAuthState() {
        currentDeviceId = "";
        responseData = null;
    }

    synchronized void syncAuthDevices() {
        int ret;
        // A session is built once per startAuthDevice, because the flag is cleared before
        // registering and a repeated sync does not register again.
        if (!currentDeviceId.isEmpty() && sessionRequested) {
            sessionRequested = false;
            ret = authManager.registerNewUser(userInfo, 0, null, null);
            if (ret != 0) {
                DmsdpLog.logError(TAG, "Register failed:" + ret);
                listener.onInputError();
            } else if (!makeSession(currentDeviceId)) {
                DmsdpLog.logError(TAG, "authDevice:make session error");
                listener.onInputError();
            } else {
                listener.onAuthSuccess();
            }
        }

        // Removals are taken as a snapshot, so ids queued while this loop runs wait for the next
        // sync.
        List<String> removeDeviceIdList = popRemoveDeviceIds();
        for (String removeDeviceId : removeDeviceIdList) {
            if (removeDeviceId.isEmpty()) {
                DmsdpLog.logError(TAG, "removeDeviceId is empty");
                continue;
            }
            DmsdpLog.logDebug(TAG, "Hichain is connected for remove.");
            try {
                // Both the client (0) and server (1) records for the id are deleted; a failure of
                // either is only logged.
                UserInfo client = new UserInfo(SERVICE_TYPE, removeDeviceId.getBytes("UTF-8"),
                        0);
                ret = authManager.deleteLocalAuthInfo(client);
                if (ret != 0) {
                    DmsdpLog.logDebug(TAG, "delete client userinfo failed");
                }

                UserInfo server = new UserInfo(SERVICE_TYPE, removeDeviceId.getBytes("UTF-8"),
                        1);
                ret = authManager.deleteLocalAuthInfo(server);
                if (ret != 0) {
                    DmsdpLog.logDebug(TAG, "delete server userinfo failed");
                }

            } catch (UnsupportedEncodingException e) {
                DmsdpLog.logError(TAG, "getIDBytes err:" + e.getLocalizedMessage());
            }
        }

        // With no pending list, the trust cleanup step is skipped.
        List<String> deviceList = takePendingList();
        if (deviceList == null) {
            return;
        }

        clearAuthDevices(deviceList);
    }

    private void clearAuthDevices(List<String> deviceList) {
        DmsdpLog.logInfo(TAG, "synAuthDevices:syn device size " + deviceList.size());
        List<String> authList = authManager.listTrustPeers(null, SERVICE_TYPE, 0, null, true);
        if (authList == null) {
            return;
        }

        // Every trusted id not in deviceList is queued for removal. Because removeAuthDevice posts
        // to the handler, the deletion runs in a later sync, not this one.
        for (String authId : authList) {
            byte[] authByte = DmsdpUtils.hexToBytes(authId);
            try {
                String removedevice = new String(authByte, "UTF-8");
                DmsdpLog.logDebug(TAG, "clearAuthDevice device id:" + DmsdpUtils.maskSensitive(removedevice));
                if (deviceList.contains(removedevice)) {
                    continue;
                }
                removeAuthDevice(removedevice);
            } catch (UnsupportedEncodingException e) {
                DmsdpLog.logError(TAG, "encoding device id err");
            }
        }
    }

    private boolean makeSession(String peerDeviceId) {
        // Cleared first so that a failed encoding leaves no stale session and the method returns
        // false.
        sessionInfo = null;
        try {
            byte[] peerDeviceIdArray = peerDeviceId.getBytes("UTF-8");
            // Each session gets a fresh 64-character random id, and hichainCallback drops events
            // carrying any other id.
            String sessionId = CommonUtil.randomAlphanumeric(64);
            DmsdpLog.logDebug(TAG, "hichain sessionid:" + CommonUtil.maskSensitive(sessionId));
            sessionInfo = new SessionInfo(sessionId, SERVICE_TYPE, userInfo.getAuthId(), 1,
                    peerDeviceIdArray, 0, null);
        } catch (UnsupportedEncodingException e) {
            DmsdpLog.logError(TAG, "getBytes err:" + e.getLocalizedMessage());
        }

        if (sessionInfo != null) {
            return true;
        }
        return false;
    }

    private static int roleToInt(AuthRole role) {
        // CLIENT maps to 0; SERVER and null map to 1.
        if (role == AuthRole.CLIENT) {
            return 0;
        } else {
            return 1;
        }
    }

    private List<String> popRemoveDeviceIds() {
        List<String> returnList = new ArrayList<String>();
        synchronized (removeLock) {
            // Copies and clears under one lock, so no id is lost or processed twice between the
            // two steps.
            returnList.addAll(removeDeviceIdList);
            removeDeviceIdList.clear();
        }
        DmsdpLog.logDebug(TAG, "popRemoveDeviceIds:returnList size=" + returnList.size());
        return returnList;
    }

    private List<String> takePendingList() {
        List<String> deviceList = null;
        // Taking the list resets it, so each pending list is handled by only one sync.
        synchronized (outLock) {
            deviceList = pendingList;
            pendingList = null;
        }
        return deviceList;
    }

    public enum AuthRole {
        CLIENT,

        SERVER
    }

    public interface HichainListener {
        void onDataToSend(byte[] value);

        void onAuthSuccess();

        void onAuthDone();

        void onAuthFailed();

        void onInputError();

        void onSessionKeyReceived(byte[] sessionKey);

        void onTrustNumExceeded();
    }
}
