/*
 * Adapts the soft bus manager base class so that session state changes and received messages go to
 * one Callback, which the caller assigns to the public field. The agent is a lazily created
 * singleton guarded by the class lock. A session event with state 0 from a peer that fails
 * UtilAgent.checkPeerPermission is refused with -1 and never reaches the callback. While no
 * callback is set, events are logged and dropped.
 */
package com.huawei.dmsdpdevice.softbus;

import android.content.Context;

import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.softbus.SessionInfo2;
import com.huawei.common.util.softbus.SoftBusManager;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;

public class SoftBusManagerAgent extends SoftBusManager {
    private static volatile SoftBusManagerAgent instance;
    public Callback callback;

    public interface Callback {
        void onDataReceived(String deviceId, byte[] data);

        void onSessionState(String deviceId, int state);
    }

    private SoftBusManagerAgent(Context context) {
        super(context, true);
    }

    /**
     * Only the first call's context builds the agent; any context passed later is ignored.
     */
    public static SoftBusManagerAgent getInstance(Context context) {
        SoftBusManagerAgent softBusManagerAgent;
        synchronized (SoftBusManagerAgent.class) {
            if (instance == null) {
                instance = new SoftBusManagerAgent(context);
            }
            softBusManagerAgent = instance;
        }
        return softBusManagerAgent;
    }

    @Override
    public final int onSessionChanged(String deviceId, int peerUid, int state) {
        // Only state 0 is checked for permission; every other state goes straight to the callback.
        if (state == 0 && !UtilAgent.checkPeerPermission(peerUid)) {
            return -1;
        }
        // A missing callback still returns 0, so the base class sees the event as handled even
        // though it is dropped.
        if (isCallbackNull(this.callback)) {
            return 0;
        }
        this.callback.onSessionState(deviceId, state);
        return 0;
    }

    @Override
    public final void onStreamCreated(String deviceId, SessionInfo2 sessionInfo, int streamType) {
        DmsdpLog.logError("SoftBusManagerAgent", "not implement in server");
    }

    @Override
    public final void onMessageReceived2(String deviceId, byte[] data) {
        if (isCallbackNull(this.callback)) {
            return;
        }
        this.callback.onDataReceived(deviceId, data);
    }

    private static boolean isCallbackNull(Callback callback) {
        if (callback != null) {
            return false;
        }
        DmsdpLog.logError("SoftBusManagerAgent", "callback is null");
        return true;
    }

    public final void sendData(String deviceId, byte[] data) {
        DmsdpLog.logInfo("SoftBusManagerAgent", "sendData");
        // Hands the payload to the inherited onDataReceived method rather than to this class's own
        // Callback.
        onDataReceived(deviceId, data);
    }

    public final void buildErrorSessionInfo(String deviceId) {
        DmsdpLog.logInfo("SoftBusManagerAgent", "stopSession");
        closeOrCancelSession(deviceId);
    }

    /**
     * Removes the session servers before recreating them with true, so no old server is left
     * registered next to the new one.
     */
    public final void shutdown() {
        removeSessionServers();
        createSessionServers(true);
    }
}
