/*
 * Handles session type 1 control data in both directions. Data registered for type 1 is forwarded
 * through handleDeviceData to the inherited sendDeviceData. onDeviceData branches on dataType: 28
 * raises a performance event, 16 applies audio policy parameters through AudioManager, and 52
 * replies with a screen state while the keyguard is locked. Anything else is dispatched to
 * ReceiverManager by the device's business id. An undeliverable type 11 payload for business 3 is
 * cached in pendingData so later code can fetch it with getPendingData.
 */
package com.huawei.dmsdp.events;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.huawei.android.iawareperf.UniPerfEx;
import com.huawei.common.connect.ControlDataManager;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.event.DevEventInfo;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class DeviceConfigChannel extends ControlDataManager {
    private static final String TAG = "ControlDataManagerProxy";

    static final class DeviceConfigChannelHolder {
        private static final DeviceConfigChannel INSTANCE = new DeviceConfigChannel();
    }

    private final SessionManagerProxy sessionManager = SessionManagerProxy.getInstance();

    /**
     * Static lock guarding pendingData, which holds a single slot, so each newly cached payload
     * replaces the previous one.
     */
    private static final Object LOCK = new Object();

    private Pair<String, byte[]> pendingData = null;

    private DeviceConfigChannel() {
        // Registration happens in the constructor, so type 1 data is received only once
        // getInstance has first been called.
        sessionManager.registerDeviceDataListener(
                1,
                (IntDeviceDataListener) (String deviceId, int dataType, byte[] data) -> handleDeviceData(deviceId, dataType, data)
        );
    }

    private void handleDeviceData(String deviceId, int dataType, byte[] data) {
        DmsdpLog.logDebug(TAG,
                String.format(Locale.ENGLISH, "onDataReceived device=%s type=%d",
                        DmsdpUtils.maskSensitive(String.valueOf(deviceId)), dataType));
        sendDeviceData(deviceId, dataType, data);
    }

    /**
     * getInstance
     *
     * @return deviceConfigChannel
     */
    public static final DeviceConfigChannel getInstance() {
        return DeviceConfigChannelHolder.INSTANCE;
    }

    public final Pair<String, byte[]> getPendingData() {
        synchronized (LOCK) {
            return this.pendingData;
        }
    }

    public final void setPendingData(Pair<String, byte[]> data) {
        synchronized (LOCK) {
            this.pendingData = data;
        }
    }

    @Override
    public final void onDeviceData(String deviceId, int dataType, byte[] data) {
        DmsdpLog.logDebug(TAG, "onDataEventHandle: dataType " + dataType);
        // Type 28 is handled before the device lookup, so it works for unknown devices and null
        // data as well.
        if (dataType == 28) {
            DmsdpLog.logInfo(TAG, "receive MOTION_TRIGGER info then send IMPROVE_PERFORMANCE info");
            int usrPresent = 13240;
            UniPerfEx.getInstance().uniPerfEvent(usrPresent, "", new int[0]);
            return;
        }
        InnerDMSDPDevice device = ProfileManager.getInstance().devices.get(deviceId);
        // An unknown device id or a null payload is dropped after logging.
        if (device == null || data == null) {
            DmsdpLog.logError(TAG, "device is null");
            return;
        }
        // Type 16 stops here only when policy handling fails. When it succeeds, the data also goes
        // on to ReceiverManager dispatch below.
        if (dataType == 16 && !handleDevicePolicy(data)) {
            return;
        }

        if (dataType == 52) {
            Object keyguardService = DmsdpUtils.getContext().getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager keyguardManager = null;
            if (keyguardService instanceof KeyguardManager) {
                keyguardManager = (KeyguardManager) keyguardService;
            }
            if (keyguardManager == null) {
                DmsdpLog.logError(TAG, "Get keyguardManager service failed");
                return;
            }
            // Only a locked keyguard triggers a reply. When it is unlocked, nothing is sent back.
            if (keyguardManager.isKeyguardLocked()) {
                String screenState = "{\"screen_state\":16}";
                SessionManagerProxy.getInstance().sendDeviceData(1,
                        deviceId, 52, screenState.getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        int result = ReceiverManager.getInstance().dispatchDataReceive(device.businessId, device, dataType, data);
        // Only this combination is cached. Any other result or type is left as dispatch returned
        // it.
        if (result == -4 && dataType == 11 && device.businessId == 3) {
            setPendingData(new Pair<>(deviceId, data));
            DmsdpLog.logWarning(TAG, "onDataEventHandle: dataType " + dataType + " has not register, so cache it");
        }
    }

    /**
     * Returns true when the event was applied, when an unknown event was logged, or when the
     * latency value was not an integer. Returns false on bad UTF-8 or JSON, a null parse result,
     * or no AudioManager. For example, event 3 with value "40" sets "dmsdp_dynamic_latency=40".
     */
    private static boolean handleDevicePolicy(byte[] data) {
        try {
            String deviceEventData = new String(data, "UTF-8");
            DmsdpLog.logInfo(TAG, "receive device policy, json: " + deviceEventData);
            DevEventInfo deviceEventInfo = JSON.parseObject(deviceEventData, DevEventInfo.class);
            if (deviceEventInfo == null) {
                DmsdpLog.logWarning(TAG, "Parse device policy info failed");
                return false;
            }
            Object audioService = DmsdpUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
            AudioManager audioManager = null;
            if (audioService instanceof AudioManager) {
                audioManager = (AudioManager) audioService;
            }
            if (audioManager == null) {
                DmsdpLog.logError(TAG, "mAudioManager is null");
                return false;
            }

            if (deviceEventInfo.getEvent() == 3) {    // audio latency event
                DmsdpLog.logInfo(TAG, "receive audio latency event");
                int latency;
                try {
                    latency = Integer.parseInt(deviceEventInfo.getValue());
                } catch (NumberFormatException ex) {
                    DmsdpLog.logError(TAG, "latency to int error");
                    // A non-integer latency still counts as handled, so the caller continues to
                    // dispatch the data.
                    return true;
                }

                String latencyCmd = "dmsdp_dynamic_latency=" + latency;
                DmsdpLog.logInfo(TAG, "latency cmd: " + latencyCmd);
                audioManager.setParameters(latencyCmd);
            } else if (deviceEventInfo.getEvent() == 6) {
                handleLatencyAndTimestamp(deviceEventInfo, audioManager);
            } else {
                DmsdpLog.logInfo(TAG, "may be event error, policy info: " + JSON.toJSONString(deviceEventInfo));
            }
            return true;
        } catch (UnsupportedEncodingException ex) {
            DmsdpLog.logError(TAG, "UnsupportedEncodingException UTF-8");
        } catch (NumberFormatException e) {
            DmsdpLog.logError(TAG, "Latency value is not integer");
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "Parse json object failed");
        }
        return false;
    }

    /**
     * The value is a list of key=value entries separated by semicolons. For example,
     * "dmsdp_dynamic_audio_sync=10,20;x=1" applies "dmsdp_dynamic_audio_sync=10,20" and skips the
     * x entry because its key differs. Only the first two parts of each entry are used.
     */
    private static void handleLatencyAndTimestamp(DevEventInfo deviceEventInfo, AudioManager audioManager) {
        DmsdpLog.logInfo(TAG, "receive audio latency and timestamp event");
        String timeStamp = deviceEventInfo.getValue();
        final String splitPattern = "\\;";
        String[] valuSplits = timeStamp.split(splitPattern);
        // String.split drops trailing empty strings, so a value such as ";" yields an empty array
        // and ends here.
        if (valuSplits.length <= 0) {
            DmsdpLog.logError(TAG, "the value of device policy is invalid: " + timeStamp);
            return;
        }
        for (int i = 0; i < valuSplits.length; i++) {
            final String pattern = "\\=";
            String[] valuKeyValue = valuSplits[i].split(pattern);
            if (valuKeyValue.length < 2) {
                DmsdpLog.logError(TAG, "audio latency and timestamp is invalid: " + timeStamp);
                continue;
            }

            if (!"dmsdp_dynamic_audio_sync".equals(valuKeyValue[0])) {
                DmsdpLog.logError(TAG, "value key is invalid: " + timeStamp);
                continue;
            }

            boolean isValid = isValidParameters(valuKeyValue[0], valuKeyValue[1]);
            if (isValid) {
                String paramCmd = "dmsdp_dynamic_audio_sync=" + valuKeyValue[1];
                DmsdpLog.logInfo(TAG, "audio latency and timestamp cmd: " + paramCmd);
                audioManager.setParameters(paramCmd);
            }
        }
    }

    private static boolean isValidParameters(String key, String value) {
        switch (key) {
            case "dmsdp_dynamic_audio_sync":
                return isValidAudioSyncValue(value);
            default:
                DmsdpLog.logError(TAG, "Parameter key is invalid: " + key);
                return false;
        }
    }

    // the value must be two integers separated by a comma
    private static boolean isValidAudioSyncValue(String value) {
        // "10,20" passes. "10" fails the length check, and "10,x" fails parsing.
        String[] values = value.split("\\,");
        if (values.length == 2) {
            try {
                Integer.parseInt(values[0]);
                Integer.parseInt(values[1]);
                return true;
            } catch (NumberFormatException e) {
                DmsdpLog.logError(TAG, "DEVICE_POLICY_KEY's value is invalid");
            }
        }
        return false;
    }

    /**
     * Sends the bytes to the device as data type 60 on session type 1. It is independent of the
     * receive path above.
     */
    public static void sendConfigData(String deviceId, byte[] data) {
        SessionManagerProxy.getInstance().sendDeviceData(
                1,
                deviceId,
                60,
                data
        );
    }
}
