/*
 * Negotiates an auth mode in the range 0 to 3 with one peer device at a time over channel 3 of the
 * ChannelManagerProxy singleton. startNegotiation posts the work to a dedicated handler thread,
 * which records the pending device and callback, sends the JSON {"auth_mode": n} and arms a 3000
 * ms timeout. The peer's answer arrives through the data listener, which cancels the timeout,
 * checks that the answer comes from the pending device and validates auth_mode and auth_reply.
 * Each reported outcome and stopNegotiation clear pendingDevice, so a new negotiation can start;
 * this shared state is guarded by the instance lock.
 */
package com.huawei.dmsdp.auth;

import android.os.Handler;
import android.os.HandlerThread;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONException;
import com.huawei.common.channel.DataListener;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.json.core.JsonObject;

import java.io.UnsupportedEncodingException;

public class AuthModeManager {
    private static final String TAG = "PROXY_AuthModeManager";

    /**
     * One shared Runnable instance, so that removeCallbacks in the listener and in resetState can
     * find and cancel the delayed post made by doNegotiation.
     */
    private final Runnable confirmTimeout;

    private NegotiationCallback negotiationCallback;

    /**
     * Non-null only while a negotiation is waiting for the peer's reply; the listener and the
     * timeout read and clear it under the instance lock.
     */
    private InnerDMSDPDevice pendingDevice = null;

    private Handler handler = null;

    private final ChannelManagerProxy connectionManager;

    private DataListener dataListener = new DataListener() {
        @Override
        public final void onDataReceived(InnerDMSDPDevice device, byte[] data) {
            DmsdpLog.logInfo(TAG, "onDataReceived");
            if (device == null || data == null) {
                DmsdpLog.logError(TAG, "received data is null");
                return;
            }

            synchronized (AuthModeManager.this) {
                InnerDMSDPDevice current = pendingDevice;
                // Drops data when nothing is pending or the device ids differ, for example a reply
                // that arrives after the timeout has already cleared pendingDevice.
                if (current == null || current.deviceId == null || !current.deviceId.equals(device.deviceId)) {
                    DmsdpLog.logError(TAG, "received data is not from the negotiating device");
                    return;
                }

                DmsdpLog.logDebug(TAG, "Receive negotiation data from peer.");
                // Cancelled before validation because this reply ends the negotiation either way,
                // so the timeout must not report it again later.
                handler.removeCallbacks(confirmTimeout);

                JsonObject json = DmsdpUtils.parseJsonObject(data);
                if (json == null) {
                    DmsdpLog.logError(TAG, "json is null");
                    // Failure is reported as result 1 with mode -1, while success below is
                    // reported as result 0 with the agreed mode.
                    negotiationCallback.onNegotiationResult(device, 1, -1);
                    pendingDevice = null;
                    return;
                }

                // -1 when reading fails, which then fails the range check below.
                int authMode = readIntValue(json, "auth_mode");
                DmsdpLog.logDebug(TAG, "authMode = " + authMode);
                if ((authMode != 0) && (authMode != 1) && (authMode != 2) && (authMode != 3)) {
                    DmsdpLog.logError(TAG, "auth mode is invalid");
                    negotiationCallback.onNegotiationResult(device, 1, -1);
                    pendingDevice = null;
                    return;
                }

                int reply = readIntValue(json, "auth_reply");
                DmsdpLog.logDebug(TAG, "reply = " + reply);
                // The peer must answer with auth_reply 1; a missing or unreadable key gives -1 and
                // is treated as a refusal.
                if (reply != 1) {
                    DmsdpLog.logError(TAG, "auth reply is error");
                    negotiationCallback.onNegotiationResult(device, 1, -1);
                    pendingDevice = null;
                    return;
                }

                negotiationCallback.onNegotiationResult(device, 0, authMode);
                pendingDevice = null;
            }
        }
    };

    private AuthModeManager() {
        this.confirmTimeout = () -> this.onNegotiationTimeout();
        HandlerThread thread = new HandlerThread(AuthModeManager.class.getSimpleName());
        thread.start();
        handler = new Handler(thread.getLooper());
        connectionManager = ChannelManagerProxy.getInstance();

        // Listens on channel 3, the same channel doNegotiation sends on.
        connectionManager.setDataListener(3, dataListener);
    }

    private void onNegotiationTimeout() {
        DmsdpLog.logInfo(TAG, "mAuthConfirmTimeout.");
        synchronized (this) {
            // A reply or resetState may already have finished this negotiation, in which case
            // nothing is reported.
            if (pendingDevice == null) {
                return;
            }

            negotiationCallback.onNegotiationResult(pendingDevice, 1, -1);
            pendingDevice = null;
        }
    }

    public static AuthModeManager getInstance() {
        return AuthModeManager.InstanceHolder.instance;
    }

    /**
     * Rejects a null device or a mode outside 0 to 3 without calling back, then posts the work so
     * that it runs on the handler thread in order with resets.
     */
    public final synchronized void startNegotiation(InnerDMSDPDevice device, int authMode,
        NegotiationCallback callback) {
        if ((device == null) || (authMode < 0) || (authMode > 3)) {
            DmsdpLog.logDebug(TAG, "null input argument.");
            return;
        }
        DmsdpLog.logDebug(TAG, "start negotiation authMode, device:" + DmsdpUtils.maskSensitive(device.deviceId));
        handler.post(() -> this.doNegotiation(device, callback, authMode));
    }

    private void doNegotiation(InnerDMSDPDevice device, NegotiationCallback callback, int authMode) {
        // A request made while another is pending is dropped, and its callback is never invoked.
        if (pendingDevice != null) {
            DmsdpLog.logError(TAG, "the authMode is being negotiated.");
            return;
        }

        synchronized (this) {
            this.pendingDevice = device;
            this.negotiationCallback = callback;
        }

        byte[] data = buildAuthModeJson(authMode);
        // An empty array is what buildAuthModeJson returns when building or encoding the JSON
        // fails.
        if (data.length == 0) {
            negotiationCallback.onNegotiationResult(pendingDevice, 1, -1);
            pendingDevice = null;
            return;
        }

        connectionManager.sendData(device, 3, data);
        DmsdpLog.logInfo(TAG, "Send auth mode to peer.");
        // If no valid reply clears pendingDevice within 3000 ms, onNegotiationTimeout reports
        // failure.
        handler.postDelayed(confirmTimeout, 3000L);
    }

    public final synchronized void stopNegotiation() {
        DmsdpLog.logDebug(TAG, "stop negotiation authMode.");
        // Posted so that it runs after any doNegotiation already queued; it clears the state
        // without invoking the callback.
        handler.post(() -> this.resetState());
    }

    private void resetState() {
        handler.removeCallbacks(confirmTimeout);
        pendingDevice = null;
    }

    /**
     * Answers the value under the key, or -1 when it can't be read as an int.
     */
    private static int readIntValue(JsonObject json, String key) {
        try {
            return json.getIntValue(key);
        } catch (JSONException e) {
            DmsdpLog.logWarning(TAG, "Can't deserialize data.");
        } catch (NumberFormatException e) {
            DmsdpLog.logWarning(TAG, "Error parsing data.");
        }
        return -1;
    }

    /**
     * Returns the UTF-8 bytes of {"auth_mode": mode}, or an empty array on failure.
     */
    private static byte[] buildAuthModeJson(int mode) {
        JSONObject json = new JSONObject();
        byte[] result = new byte[0];
        try {
            json.put("auth_mode", Integer.valueOf(mode));
            result = json.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "create json fail.");
        } catch (UnsupportedEncodingException e) {
            DmsdpLog.logError(TAG, "get byte fail:" + json.toString());
        }
        return result;
    }

    /**
     * Result is 0 on success with the agreed mode, or 1 on failure with mode -1.
     */
    public interface NegotiationCallback {
        void onNegotiationResult(InnerDMSDPDevice device, int result, int authMode);
    }

    /**
     * Holder idiom: the singleton is built on the first getInstance call, and class initialization
     * makes that creation thread-safe.
     */
    static final class InstanceHolder {
        private static final AuthModeManager instance = new AuthModeManager();
    }
}
