/*
 * Wraps the device-authentication service for one PIN-based bind or authenticate exchange at a
 * time, and relays its messages between the local service and a peer through an IAuthCallback. The
 * constructor starts the service connection; once onServiceConnected fires, the local device is
 * registered under the MSDPVideoCall service type, and the flags isHichainConnected and
 * isRegistered gate the later calls. A caller starts a session with initHandler, which draws a
 * fresh session id and stores the PIN, then feeds each peer packet to processReceiveData. The
 * service answers through mDeviceAuthCallback, which passes outgoing bytes on for sending,
 * supplies the PIN, stores the session key and finally reports the result with that key.
 * destroyHandler clears the PIN and key between sessions, while isTrustPeer and deleteTrustPeer
 * query or remove stored trust for a peer id.
 */
package com.huawei.dmsdpdevice.auth;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.security.deviceauth.ConfirmParams;
import com.huawei.security.deviceauth.HwDevAuthCallback;
import com.huawei.security.deviceauth.HwDevAuthConnectionCallback;
import com.huawei.security.deviceauth.HwDeviceAuthManager;
import com.huawei.security.deviceauth.OperationCode;
import com.huawei.security.deviceauth.OperationParameter;
import com.huawei.security.deviceauth.UserInfo;

import java.io.UnsupportedEncodingException;

/**
 * Held as one process-wide instance through getInstance, so every caller shares the session id,
 * PIN and key fields below.
 */
public class HichainAdapter {
    private static final int                           MAX_RECONNECT_TIMES          = 10;
    /**
     * Milliseconds slept before each reconnect and between connection checks in isTrustPeer; with
     * WAIT_INIT_TIMES of 5, isTrustPeer waits about 500 ms at most.
     */
    private static final int                           WAIT_INIT_TIME               = 100;
    private static final int                           WAIT_INIT_TIMES              = 5;
    /**
     * Key length passed in every ConfirmParams returned to the service.
     */
    private static final int                           SESSION_KEY_LENGTH           = 16;
    private static final String                        TAG                          = "EMUI_HichainAdapter";
    private static final int                           ACCESSORY                    = 0;
    private static final int                           CONTROLLER                   = 1;
    /**
     * Length of the random alphanumeric id that initHandler draws for each session.
     */
    private static final int                           SESSION_ID_LEN               = 64;
    private static final String                        CHARSET_NAME                 = "UTF-8";
    private static final String                        HICHAIN_SERVICE_TYPE         = "MSDPVideoCall";
    private HwDeviceAuthManager                        mDeviceAuthManager           = null;
    /**
     * Set and cleared from the connection callbacks and read on caller threads, hence volatile;
     * processReceiveData, isTrustPeer and deleteTrustPeer do no service work while it is false.
     */
    private volatile boolean                           isHichainConnected           = false;
    /**
     * Id of the current session; each service callback compares its session id with this and drops
     * the event on a mismatch, which also drops events before initHandler has run, since equals
     * with null is false.
     */
    private String                                     mSessionId                   = null;
    /**
     * PIN handed to the service on BIND or AUTH_KEY_AGREEMENT requests; null until initHandler
     * supplies one, and null again after destroyHandler.
     */
    private String                                     mPin                         = null;
    /**
     * Written by onSessionKeyReturned and forwarded by onOperationFinished, so the result callback
     * gets null if the service finished without returning a key for this session.
     */
    private byte[]                                     mSessionKey                  = null;
    /**
     * Counts reconnect attempts after consecutive disconnects; onServiceConnected resets it to
     * zero.
     */
    private int                                        mReconnectTime               = 0;
    private volatile boolean                           isRegistered                 = false;
    private static HichainAdapter                      mInstance                    = null;
    private IAuthCallback                              mAuthCallback;
    /**
     * Receives the service's events for operations started through processReceiveData; each
     * handler first checks the session id against mSessionId.
     */
    private HwDevAuthCallback                          mDeviceAuthCallback          = new HwDevAuthCallback() {
                                                                                        
                                                                                        @Override
                                                                                        public void onOperationFinished(final String sessionId,
                                                                                                final OperationCode operationCode, final int result,
                                                                                                final byte[] returnData) {
                                                                                            DmsdpLog.logInfo(TAG,
                                                                                                    "Hichain operaion finish op:" + operationCode
                                                                                                            + " result:" + result);
                                                                                            if (!sessionId.equals(mSessionId)) {
                                                                                                DmsdpLog.logError(TAG,
                                                                                                        "onOperationFinished session error");
                                                                                                return;
                                                                                            }
                                                                                            // Only bind and authenticate completions reach the
                                                                                            // owner; other operation codes finish with just a
                                                                                            // log.
                                                                                            if (operationCode != OperationCode.BIND
                                                                                                    && operationCode != OperationCode.AUTHENTICATE) {
                                                                                                DmsdpLog.logError(TAG,
                                                                                                        "Op code is not expected:" + operationCode);
                                                                                                return;
                                                                                            }
                                                                                            if (mAuthCallback == null) {
                                                                                                DmsdpLog.logError(TAG,
                                                                                                        "hichain helper listener is null");
                                                                                                return;
                                                                                            }
                                                                                            // The key passed here is whatever
                                                                                            // onSessionKeyReturned stored for this session, or
                                                                                            // null.
                                                                                            mAuthCallback.onSetResult(result,
                                                                                                    mSessionKey);
                                                                                        }
                                                                                        
                                                                                        @Override
                                                                                        public boolean onDataTransmit(String sessionId, byte[] data) {
                                                                                            DmsdpLog.logInfo(TAG, "onDataTransmit to send data");
                                                                                            if (!sessionId.equals(mSessionId)) {
                                                                                                DmsdpLog.logError(TAG,
                                                                                                        "onDataTransmit session error");
                                                                                                return false;
                                                                                            }
                                                                                            // Outgoing protocol bytes go to the IAuthCallback
                                                                                            // owner, which carries them to the peer; returning
                                                                                            // true tells the service the data was handed off.
                                                                                            mAuthCallback.onDataTransmit(data);
                                                                                            return true;
                                                                                        }
                                                                                        
                                                                                        @Override
                                                                                        public void onSessionKeyReturned(String sessionId,
                                                                                                byte[] sessionKey) {
                                                                                            DmsdpLog.logInfo(TAG, "onSessionKeyReturned");
                                                                                            if (!sessionId.equals(mSessionId)) {
                                                                                                DmsdpLog.logError(TAG,
                                                                                                        "onDataTransmit session error");
                                                                                                return;
                                                                                            }
                                                                                            // Kept until onOperationFinished forwards it or
                                                                                            // destroyHandler clears it.
                                                                                            mSessionKey = sessionKey;
                                                                                        }
                                                                                        
                                                                                        @Override
                                                                                        public ConfirmParams onReceiveRequest(String sessionId,
                                                                                                OperationCode operationCode) {
                                                                                            DmsdpLog.logInfo(TAG, "onReceiveRequest");
                                                                                            if (!sessionId.equals(mSessionId)) {
                                                                                                DmsdpLog.logError(TAG,
                                                                                                        "onReceiveRequest session error");
                                                                                                // A request for a foreign session is answered with a
                                                                                                // different code than the accepted case below, and
                                                                                                // with an empty PIN.
                                                                                                return new ConfirmParams(
                                                                                                        -2147483643, "",
                                                                                                        SESSION_KEY_LENGTH);
                                                                                            }
                                                                                            // Other operation codes, or a missing PIN, get an
                                                                                            // empty PIN string.
                                                                                            String pin = "";
                                                                                            if ((operationCode == OperationCode.BIND || operationCode == OperationCode.AUTH_KEY_AGREEMENT)
                                                                                                    && mPin != null) {
                                                                                                pin = mPin;
                                                                                            }
                                                                                            return new ConfirmParams(-2147483642, pin,
                                                                                                    SESSION_KEY_LENGTH);
                                                                                        }
                                                                                    };
    /**
     * Keeps the connection flags current and asks for the service again after it goes away.
     */
    private HwDevAuthConnectionCallback mHwDevAuthConnectionCallback = new HwDevAuthConnectionCallback() {
                                                                          
                                                                          @Override
                                                                          public void onServiceDisconnected() {
                                                                              DmsdpLog.logInfo(TAG, "hichain service is disconnected,reconnect");
                                                                              // Registration is cleared too, so the next connect
                                                                              // registers the device again.
                                                                              isHichainConnected = false;
                                                                              isRegistered = false;
                                                                              try {
                                                                                  Thread.sleep(WAIT_INIT_TIME);
                                                                                  // Worked count: the post-increment compares the old
                                                                                  // value, so old values 0 through 10 pass, and the
                                                                                  // twelfth disconnect in a row (old value 11) stops
                                                                                  // retrying; that allows 11 reconnect attempts until
                                                                                  // onServiceConnected resets the counter.
                                                                                  if (mReconnectTime++ > MAX_RECONNECT_TIMES) {
                                                                                      DmsdpLog.logError(TAG, "over max reconnect time!");
                                                                                      return;
                                                                                  }
                                                                              }
                                                                              catch (InterruptedException e) {
                                                                                  // An interrupt ends the sleep before the counter
                                                                                  // check, so that attempt is not counted, and the
                                                                                  // request below still runs.
                                                                                  DmsdpLog.logError(TAG, "wait for hichain connected error");
                                                                              }
                                                                              // Reuses this same callback, so a successful
                                                                              // reconnect lands in onServiceConnected again.
                                                                              HwDeviceAuthManager.getInstance(CommonUtil.getContext(),
                                                                                      mHwDevAuthConnectionCallback);
                                                                          }
                                                                          
                                                                          @Override
                                                                          public void onServiceConnected() {
                                                                              DmsdpLog.logInfo(TAG, "hichain service is connected");
                                                                              mReconnectTime = 0;
                                                                              isHichainConnected = true;
                                                                              // Every successful connect or reconnect registers
                                                                              // the local device before sessions use it.
                                                                              registerDevice();
                                                                          }
                                                                      };
    
    /**
     * Connecting starts at construction, so the service binding begins on the first getInstance
     * call.
     */
    private HichainAdapter(IAuthCallback authCallback) {
        mAuthCallback = authCallback;
        initHichain();
    }
    
    /**
     * Only the first call's authCallback is kept; later calls return the existing instance and
     * ignore their argument. Synchronized so that two concurrent first calls cannot build two
     * adapters.
     */
    public synchronized static HichainAdapter getInstance(IAuthCallback authCallback) {
        DmsdpLog.logInfo(TAG, "Get authmanager instance.");
        if (mInstance == null) {
            mInstance = new HichainAdapter(authCallback);
        }
        return mInstance;
    }
    
    private void initHichain() {
        // This reference is used for every later service call; the connection callback reports
        // when the service is usable.
        mDeviceAuthManager = HwDeviceAuthManager.getInstance(CommonUtil.getContext(), mHwDevAuthConnectionCallback);
    }
    
    /**
     * Registers the local device id, UTF-8 encoded, under the MSDPVideoCall service type, and sets
     * isRegistered only when the service returns 0. Called from onServiceConnected and lazily from
     * initHandler; with no local device yet it returns without registering, so a later initHandler
     * tries again.
     */
    private void registerDevice() {
        DmsdpLog.logInfo(TAG, "registerDevice");
        InnerDMSDPDevice localDevice = DeviceManager2.getInstance().getLocalDevice();
        if (localDevice == null) {
            DmsdpLog.logError(TAG, "localDevice is null");
            return;
        }
        String deviceId = localDevice.deviceId;
        UserInfo userInfo = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            userInfo = new UserInfo(HICHAIN_SERVICE_TYPE, deviceId.getBytes(CHARSET_NAME), CONTROLLER);
        }
        catch (UnsupportedEncodingException e) {
            DmsdpLog.logError(TAG, "encoding device id err");
        }
        int retCode = mDeviceAuthManager.registerNewUser(userInfo, ACCESSORY, null, null);
        if (retCode != 0) {
            DmsdpLog.logError(TAG, "Register failed:" + retCode);
        }
        else {
            isRegistered = true;
        }
    }
    
    /**
     * Starts a new session. Each call draws a new 64-character id, so callbacks still arriving for
     * the previous session are dropped. A null pin leaves the stored PIN in place. Must run before
     * processReceiveData, which tags its operation with mSessionId; peerId is not read here.
     */
    public void initHandler(byte[] peerId, String pin) {
        DmsdpLog.logInfo(TAG, "init handler");
        mSessionId = CommonUtil.randomAlphanumeric(SESSION_ID_LEN);
        if (pin != null) {
            mPin = pin;
        }
        // Covers the case where registration failed, or had not happened, when the service
        // connected.
        if (!isRegistered) {
            registerDevice();
        }
    }
    
    /**
     * Clears the PIN and session key, but the session id stays, so late callbacks for it still
     * pass the id check until the next initHandler.
     */
    public void destroyHandler() {
        DmsdpLog.logInfo(TAG, "destory handler");
        mPin = null;
        mSessionKey = null;
    }
    
    /**
     * Waits briefly for the service connection, then asks the service whether peerId is trusted
     * under the MSDPVideoCall type; returns false if the connection does not come up.
     */
    public boolean isTrustPeer(byte[] peerId) {
        DmsdpLog.logInfo(TAG, "is trust peer.");
        int times = 0;
        while (!isHichainConnected) {
            // Worked count: times 0 through 4 each lead to a 100 ms sleep, and the check at times
            // 5 gives up, so the wait lasts about 500 ms.
            if (times++ >= WAIT_INIT_TIMES) {
                DmsdpLog.logError(TAG, "Hichain is not connected. over max try times.");
                return false;
            }
            try {
                Thread.sleep(WAIT_INIT_TIME);
            }
            catch (InterruptedException e) {
                DmsdpLog.logError(TAG, "wait for hichain connected error");
                // On interrupt the loop ends early, and the connection check below decides the
                // answer.
                break;
            }
        }
        if (isHichainConnected) {
            UserInfo userInfo = new UserInfo(HICHAIN_SERVICE_TYPE, peerId, CONTROLLER);
            boolean isTrustPeer = mDeviceAuthManager.isTrustPeer(userInfo, null, true);
            DmsdpLog.logInfo(TAG, "isTrustPeer result = " + isTrustPeer);
            return isTrustPeer;
        }
        else {
            DmsdpLog.logInfo(TAG, "Hichain is not connected.");
        }
        return false;
    }
    
    /**
     * While connected, returns true once the delete request is issued; the outcome of
     * deleteLocalAuthInfo is not read. When not connected, returns false without waiting.
     */
    public boolean deleteTrustPeer(byte[] peerId) {
        DmsdpLog.logInfo(TAG, "delete trust peer.");
        if (isHichainConnected) {
            UserInfo userInfo = new UserInfo(HICHAIN_SERVICE_TYPE, peerId, CONTROLLER);
            mDeviceAuthManager.deleteLocalAuthInfo(userInfo);
            return true;
        }
        else {
            DmsdpLog.logInfo(TAG, "Hichain is not connected.");
        }
        return false;
    }
    
    /**
     * Feeds one packet from the peer into the current session; the service replies through
     * mDeviceAuthCallback, whose onDataTransmit hands outgoing bytes back for sending. The
     * operation carries mSessionId, so initHandler must have run first.
     */
    public void processReceiveData(byte[] data) {
        DmsdpLog.logInfo(TAG, "process receive data.");
        if (isHichainConnected) {
            OperationParameter opParams = new OperationParameter(mSessionId);
            opParams.setServiceType(HICHAIN_SERVICE_TYPE);
            // Binding the callback here routes this session's events to mDeviceAuthCallback.
            opParams.setCallbackHandler(mDeviceAuthCallback);
            InnerDMSDPDevice localDevice = DeviceManager2.getInstance().getLocalDevice();
            if (localDevice == null) {
                DmsdpLog.logError(TAG, "localDevice is null");
                return;
            }
            String deviceId = localDevice.deviceId;
            try {
                opParams.setSelfId(deviceId.getBytes(CHARSET_NAME));
            }
            catch (UnsupportedEncodingException e) {
                DmsdpLog.logError(TAG, "encoding device id err");
            }
            // Same role value as the UserInfo built in registerDevice.
            opParams.setSelfType(CONTROLLER);
            mDeviceAuthManager.processReceivedData(opParams, data);
        }
        else {
            // Packets arriving before the service connects are dropped, not queued.
            DmsdpLog.logInfo(TAG, "Hichain is not connected.");
        }
    }
    
    /**
     * Implemented by the transport owner: onDataTransmit receives bytes to send to the peer, and
     * onSetResult receives the final bind or authenticate result with the session key, which may
     * be null.
     */
    public interface IAuthCallback {
        void onSetResult(int result, byte[] key);
        
        void onDataTransmit(byte[] data);
    }
}
