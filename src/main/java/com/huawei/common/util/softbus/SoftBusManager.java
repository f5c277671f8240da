/*
 * Manages softbus sessions with peer devices and reports their lifecycle to a subclass through
 * three abstract callbacks. The constructor registers two named session servers, chosen by the
 * host flag, and starts a handler thread that connectDeviceManager later uses to bind a
 * DeviceManager for local node queries. Sessions opened here or by a peer are kept in a map keyed
 * by peer device id. The shared listener updates that map and calls onSessionChanged, while the
 * open methods call onStreamCreated. Incoming messages go to onMessageReceived2, and sending,
 * closing and cancelling look up the stored session by device id.
 */
package com.huawei.common.util.softbus;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.hwddmp.client.DeviceManager;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfo;
import com.huawei.hwddmp.discover.DeviceType;
import com.huawei.hwddmp.servicebus.SessionAttribute;
import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SoftBusManager extends SoftBusBase {
    private static final String TAG = "softBusManager";
    private static final String DMSDP_SESSION_NAME = "com.huawei.dmsdp+dmsdpsession";
    private static final String DMSDP_SERVER_NAME = "com.huawei.dmsdp+dmsdpserver";
    private static final String DMSDP_CLIENT_NAME = "com.huawei.dmsdp+dmsdpclient";
    /**
     * Runs the DeviceManager binding that connectDeviceManager posts. It is created only when the
     * constructor receives a non-null context.
     */
    private HandlerThread handlerThread;
    Context context;
    /**
     * Maps each peer device id to its current session, with at most one session per peer. It is
     * written from listener callbacks and from the open methods on the caller's thread, so a
     * concurrent map is used.
     */
    public ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>(1);
    private String packageName;
    /**
     * True when ro.build.characteristics equals "tv", ignoring case. openOriginSession uses it to
     * pick server names and the protocol list.
     */
    private boolean isTv;
    /**
     * Written on the handler thread and read by callers on other threads, hence volatile. It stays
     * null until the task posted by connectDeviceManager has run.
     */
    public volatile DeviceManager deviceManager;
    /**
     * Set by the DeviceManager connection callbacks. connectDeviceManager polls it to decide when
     * to stop waiting.
     */
    volatile boolean connected = false;

    /**
     * A single listener is passed to every createSessionServer call, so callbacks from all the
     * named servers arrive here.
     */
    private ISessionListener sessionListener = new ISessionListener() {
        @Override
        public int onSessionOpened(Session session) {
            if (SoftBusManager.this.isSessionNull(session)) {
                return -1;
            }
            String deviceId = session.getPeerDeviceId();
            DmsdpLog.logInfo(TAG, "onSessionOpened:" + CommonUtil.maskSensitive(deviceId));
            int peerUid = session.getPeerUid();
            // The session is stored when the peer has none or when the channel id differs; for
            // example, a peer reopening on a new channel replaces the old entry. A repeated
            // callback for the same channel leaves the map unchanged.
            if (!SoftBusManager.this.hasSession(deviceId) || session.getChannelId()
                    != SoftBusManager.this.sessions.get(deviceId).getChannelId()) {
                DmsdpLog.logInfo(TAG, "session update.");
                SoftBusManager.this.sessions.put(deviceId, session);
            }

            // The subclass is notified with status 0 even when the map did not change, and its
            // return value becomes the callback's result.
            return SoftBusManager.this.onSessionChanged(deviceId, peerUid, 0);
        }

        @Override
        public void onSessionClosed(Session session) {
            DmsdpLog.logInfo(TAG, "onSessionClosed.");
            if (SoftBusManager.this.isSessionNull(session)) {
                return;
            }
            String mapKey = session.getPeerDeviceId();
            // Only a close for the channel currently stored is acted on. A late close of a channel
            // that has already been replaced neither removes nor reports the newer session.
            if (SoftBusManager.this.hasSession(mapKey)
                    && SoftBusManager.this.sessions.get(mapKey).getChannelId() ==
                    session.getChannelId()) {
                SoftBusManager.this.sessions.remove(session.getPeerDeviceId());
                // Status 1 tells the subclass the session closed.
                SoftBusManager.this.onSessionChanged(session.getPeerDeviceId(), session.getPeerUid(), 1);
            }
        }

        @Override
        public void onBytesReceived(Session session, byte[] bytes) {
        }

        @Override
        public boolean onDataAvailable(Session session, int size) {
            return false;
        }

        @Override
        public void onMessageReceived(Session session, byte[] bytes) {
            if (SoftBusManager.this.isSessionNull(session)) {
                return;
            }
            DmsdpLog.logInfo(TAG, "onMessageReceived: data.length =" + bytes.length);
            SoftBusManager.this.onMessageReceived2(session.getPeerDeviceId(), bytes);
        }
    };

    /**
     * With a null context the constructor logs and returns early, creating neither session servers
     * nor the handler thread.
     */
    public SoftBusManager(Context context, boolean createServer) {
        if (context == null) {
            DmsdpLog.logError(TAG, "context is null");
            return;
        }
        this.context = context;
        this.packageName = context.getPackageName();
        String deviceType = SystemPropertiesEx.get("ro.build.characteristics", "");
        DmsdpLog.logDebug(TAG, "device type is " + deviceType);
        this.isTv = "tv".equalsIgnoreCase(deviceType);
        this.createSessionServers(createServer);


        // The thread is started here so that connectDeviceManager has a running looper to post to.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
    }

    /**
     * Connects the device manager if needed; null while it is not connected.
     */
    private NodeBasicInfo getLocalBasicInfo() {
        connectDeviceManager();
        DeviceManager manager = deviceManager;
        return manager == null ? null : manager.getLocalBasicInfo();
    }

    /**
     * get local device name
     */
    public final String getLocalDeviceName() {
        NodeBasicInfo nodeBasicInfo = getLocalBasicInfo();
        if (nodeBasicInfo == null) {
            return "";
        }
        return nodeBasicInfo.getDeviceName();
    }

    /**
     * Get local device type.
     *
     * @return int
     */
    public final int getLocalDeviceType() {
        NodeBasicInfo info = getLocalBasicInfo();
        if (info == null) {
            return -1;
        }
        DeviceType type = info.getDeviceType();
        // Both phone types map to 1 and both tablet types to 2. Any other type, or no node info,
        // gives -1.
        if (type == DeviceType.SMART_PHONE || type == DeviceType.THIRD_PHONE) {
            return 1;
        } else if (type == DeviceType.SMART_PAD || type == DeviceType.THIRD_PAD) {
            return 2;
        }
        return -1;
    }

    /**
     * Get local node id.
     */
    public final String getLocalNodeId() {
        NodeBasicInfo info = getLocalBasicInfo();
        if (info != null) {
            return info.getNodeId();
        }
        return "";
    }

    /**
     * Get distributed device id.
     *
     * @param deviceName the device name
     * @return the device id
     */
    public final String getDeviceId(String deviceName) {
        // The lookup is delegated to DeviceManager. An empty string means the manager was still
        // null after connectDeviceManager's wait.
        connectDeviceManager();
        if (deviceManager != null) {
            return deviceManager.getDeviceId(deviceName);
        }
        return "";
    }

    /**
     * connect device manager
     */
    public final void connectDeviceManager() {
        // Returns at once after the service has reported a connection. Otherwise each call posts a
        // bind task and waits again.
        if (connected) {
            return;
        }

        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A queued task does nothing when an earlier task already created a manager, so
                // repeated posts do not build a second one while it is non-null.
                if (deviceManager != null) {
                    return;
                }
                DmsdpLog.logDebug(TAG, "connect soft bus device manager.");
                deviceManager = new DeviceManager(context, new DeviceManager.ServiceConnectionListener() {
                    @Override
                    public void onServiceConnected() {
                        DmsdpLog.logDebug(TAG, "DeviceManager onServiceConnected .");
                        connected = true;
                    }

                    @Override
                    public void onServiceDisconnected() {
                        DmsdpLog.logDebug(TAG, "DeviceManager onServiceDisconnected .");
                        connected = false;
                    }
                });
                // bindDevMonitor starts the binding. connected becomes true only later, when
                // onServiceConnected fires.
                deviceManager.bindDevMonitor();
            }
        });

        // Waits at most 10 × 50 ms = 500 ms for the connection. If none arrives, the method
        // returns anyway, and callers find a null manager or one that is not yet connected.
        int retriesLeft = 10;
        while (!connected && retriesLeft > 0) {
            try {
                // An interrupted sleep does not count as a retry, so the loop keeps going until it
                // connects or completes ten full sleeps.
                Thread.sleep(50);
                retriesLeft--;
            } catch (InterruptedException e) {
                DmsdpLog.logError(TAG, "getLocalDeviceInfo InterruptedException:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Check whether the sessions contains input deviceId.
     *
     * @param deviceId peer device id
     */
    final boolean hasSession(String deviceId) {
        // Returns true only for a non-empty id whose map entry holds a session. Each false case
        // logs its own reason.
        if (TextUtils.isEmpty(deviceId)) {
            DmsdpLog.logError(TAG, "deviceId is not exists");
            return false;
        }
        if (!sessions.containsKey(deviceId)) {
            DmsdpLog.logInfo(TAG, "no session exists");
            return false;
        }
        Session session = sessions.get(deviceId);
        if (session != null) {
            return true;
        } else {
            DmsdpLog.logError(TAG, "session is null");
            return false;
        }
    }

    /**
     * Check whether the input session is null.
     *
     * @param session session to be checked
     * @return true if session is null
     */
    public static boolean isSessionNull(Session session) {
        if (session == null) {
            DmsdpLog.logError(TAG, "session is null");
            return true;
        }

        return false;
    }

    /**
     * Build sessionInfo from input session.
     *
     * @param session normal session
     * @return session info
     */
    private static SessionInfo2 buildSessionInfo(Session session) {
        String peerDeviceId = session.getPeerDeviceId();
        SessionInfo2 sessionInfo = new SessionInfo2(peerDeviceId);
        if ("127.0.0.1".equals(session.getMyIp())) {
            sessionInfo.myIp = CommonUtil.getSoftApIpAddress();
        } else {
            sessionInfo.myIp = session.getMyIp();
        }
        sessionInfo.peerIp = session.getPeerIp();
        return sessionInfo;
    }

    /**
     * Build error sessionInfo with specific exception.
     *
     * @param deviceId deviceId
     * @return error session info
     */
    private static SessionInfo2 buildErrorSessionInfo(String deviceId) {
        // Only peerDeviceId and errorCode are set here; both IP fields stay null.
        SessionInfo2 sessionInfo = new SessionInfo2(deviceId);
        int errorCode = SessionService.getErrorCodeEx();
        DmsdpLog.logError(TAG, "error code:" + errorCode);
        sessionInfo.errorCode = errorCode;
        return sessionInfo;
    }

    /**
     * Abstract function for session status callback.
     *
     * @param deviceId deviceId
     * @param uid uid
     * @param status session status, 0 means open success, other is close
     * @return result of session open or closed
     */
    public abstract int onSessionChanged(String deviceId, int uid, int status);

    /**
     * Abstract function for session stream creation callback.
     *
     * @param deviceId deviceId
     * @param sessionInfo sessionInfo
     * @param code result code, zero means session creation success
     */
    public abstract void onStreamCreated(String deviceId, SessionInfo2 sessionInfo, int code);

    /**
     * Abstract function for data received from softbus.
     *
     * @param deviceId peer device id
     * @param contents contents received from peer
     */
    public abstract void onMessageReceived2(String deviceId, byte[] contents);

    /**
     * Create session server for host and client.
     *
     * @param isHost true if current device act as host
     */
    protected final void createSessionServers(boolean isHost) {
        // The return codes of the two registrations are summed and only logged, so callers are not
        // told of a failure. Each log line shows the running sum, not that call's own code.
        int result = 0;
        // Every device registers the shared session name; hosts also register the server name, and
        // non-hosts the client name.
        if (isHost) {
            result += SessionService.createSessionServer(packageName, DMSDP_SESSION_NAME, sessionListener);
            DmsdpLog.logInfo(TAG, "createSessionServer:" + packageName + " " + DMSDP_SESSION_NAME + " ret:" + result);
            result += SessionService.createSessionServer(packageName, DMSDP_SERVER_NAME, sessionListener);
            DmsdpLog.logInfo(TAG, "createSessionServer:" + packageName + " " + DMSDP_SERVER_NAME + " ret:" + result);
        } else {
            result += SessionService.createSessionServer(packageName, DMSDP_SESSION_NAME, sessionListener);
            DmsdpLog.logInfo(TAG, "createSessionServer:" + packageName + " " + DMSDP_SESSION_NAME + " ret:" + result);
            result += SessionService.createSessionServer(packageName, DMSDP_CLIENT_NAME, sessionListener);
            DmsdpLog.logInfo(TAG, "createSessionServer:" + packageName + " " + DMSDP_CLIENT_NAME + " ret:" + result);
        }

        DmsdpLog.logInfo(TAG, "createSessionServer:" + this.packageName + " ret:" + result);
    }

    /**
     * Open session for core competencies.
     *
     * @param deviceId device id to be connected
     */
    protected final void openOriginSession(String deviceId) {
        DmsdpLog.logInfo(TAG, String.format(Locale.ENGLISH, "openOriginSession, currentTime: %d",
                System.currentTimeMillis()));
        SessionAttribute attr = new SessionAttribute(2);

        String serverName = DMSDP_SESSION_NAME;
        String peerName = DMSDP_SESSION_NAME;
        // A TV opens from its local client name to the peer's server name with a two-entry
        // protocol list. Other devices use the shared session name on both ends with a four-entry
        // list.
        if (this.isTv) {
            attr.setAttribute(1, new int[]{1, 2});
            peerName = DMSDP_SERVER_NAME;
            serverName = DMSDP_CLIENT_NAME;
        } else {
            attr.setAttribute(1, new int[]{3, 6, 1, 2});
        }

        // Re-registering just before the open makes sure a server with this name exists even if
        // createSessionServers did not register it. For example, a TV built as host registered the
        // server name but not the client name used here.
        SessionService.removeSessionServer(packageName, serverName);
        SessionService.createSessionServer(packageName, serverName, sessionListener);
        // open session to peer
        Session session = SessionService.openSession(serverName, peerName, deviceId, "", attr);
        if (!isSessionNull(session)) {
            // A successful open overwrites any session already stored for this peer, then the
            // subclass is notified with code 0.
            sessions.put(deviceId, session);
            SessionInfo2 sessionInfo = buildSessionInfo(session);
            DmsdpLog.logInfo(TAG, String.format(Locale.ENGLISH, "openOriginSession success, currentTime: %d",
                    System.currentTimeMillis()));
            onStreamCreated(deviceId, sessionInfo, 0);
        } else {
            // session creation failure
            onStreamCreated(deviceId, buildErrorSessionInfo(deviceId), -1);
        }
    }

    /**
     * Open session for common usage.
     *
     * @param deviceId device id to be connected
     * @param protocol channel protocol
     */
    protected final void openNewSession(String deviceId, int[] protocol) {
        DmsdpLog.logInfo(TAG, "openNewSession");
        long startTime = System.currentTimeMillis();
        SessionAttribute attr = new SessionAttribute(2);
        int[] defaultProtocol = {3, 1, 2};
        // A null protocol falls back to the three-entry default, the same list
        // closeOrCancelSession uses when it cancels.
        attr.setAttribute(1, protocol == null ? defaultProtocol : protocol);

        // Removing and re-creating the shared session server binds it to sessionListener right
        // before the open.
        SessionService.removeSessionServer(packageName, DMSDP_SESSION_NAME);
        SessionService.createSessionServer(packageName, DMSDP_SESSION_NAME, sessionListener);
        // open session to peer
        Session session = SessionService.openSession(DMSDP_SESSION_NAME, DMSDP_SESSION_NAME, deviceId, "", attr);
        if (!isSessionNull(session)) {
            sessions.put(deviceId, session);
            SessionInfo2 sessionInfo = buildSessionInfo(session);
            // The elapsed time covers the server re-registration as well as openSession.
            DmsdpLog.logInfo(TAG, "connect elapsed time openSession:" + (System.currentTimeMillis() - startTime));
            onStreamCreated(deviceId, sessionInfo, 0);
        } else {
            // session creation failure
            onStreamCreated(deviceId, buildErrorSessionInfo(deviceId), -1);
        }
    }

    /**
     * Send message to peer.
     *
     * @param deviceId peer device id
     * @param bytes message content
     */
    protected final void onDataReceived(String deviceId, byte[] bytes) {
        // Sends the bytes over the session stored for this peer and logs the result of
        // sendMessage. With no stored session, nothing is sent and the caller gets no error.
        if (hasSession(deviceId)) {
            DmsdpLog.logInfo(TAG, "sendMessage: " + sessions.get(deviceId).sendMessage(bytes));
        }
    }

    /**
     * Close session or cancel when session has not been created.
     *
     * @param deviceId peer device id
     */
    protected final void closeOrCancelSession(String deviceId) {
        // A stored session is closed and dropped from the map. Otherwise a pending open is
        // cancelled, using the shared session name on both ends and the three-entry list that
        // openNewSession uses by default.
        if (hasSession(deviceId)) {
            DmsdpLog.logInfo(TAG, "closeSession: " + SessionService.closeSession(sessions.get(deviceId)));
            sessions.remove(deviceId);
        } else {
            SessionAttribute attr = new SessionAttribute(2);
            attr.setAttribute(1, new int[]{3, 1, 2});
            DmsdpLog.logInfo(TAG, "cancelSession: " + SessionService.cancelSession(DMSDP_SESSION_NAME,
                    DMSDP_SESSION_NAME, deviceId, "", attr));
        }
    }

    /**
     * Remove session server operation.
     */
    protected final int removeSessionServers() {
        DmsdpLog.logInfo(TAG, "removeSessionServer");
        // Removes the shared session name and the server name, and returns the sum of both return
        // codes; for example, 0 and 0 give 0.
        int result = SessionService.removeSessionServer(this.packageName, DMSDP_SESSION_NAME);
        result += SessionService.removeSessionServer(this.packageName, DMSDP_SERVER_NAME);
        DmsdpLog.logInfo(TAG, "removeSessionServer result: " + result);
        return result;
    }
}
