/*
 * A process-wide singleton that registers one native callback at construction and opens a single
 * native session on the first connectDevice. Every later call, for any device, passes that same
 * session handle, so sendData, pause, resume and disconnect rely on a session opened earlier. This
 * class's own checks answer -2 for a null argument or empty data; native calls map to 0 on success
 * and -1 on failure.
 */
package com.huawei.feature.input;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DeviceConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDataListener;
import com.huawei.dmsdpsdk.util.Util;
import com.huawei.feature.input.session.SessionCallback;

import com.json.core.JsonUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controller of the input service (DMSDPInputService): keeps the app's listeners in
 * DMSDPInputReceiveManager, runs the soft-bus input session of each connected device through
 * InputJniTools, and hands mouse data to VirtualMouseKeyboardManager.
 */
public class DMSDPInputController {
    private static final String TAG = "DMSDPInputController";

    /**
     * connectDevice compares businessType against this value, and only a match starts the session
     * with its flag set to true.
     */
    private static final int SERVICE_TYPE_INPUT = 16384;

    private static DMSDPInputController sInstance;

    /**
     * Devices whose input session was started, by device id. SessionCallback looks up the device
     * of a session state here and drops it once its session reports closed.
     */
    private final Map<String, InnerDMSDPDevice> connectingDeviceMap = new ConcurrentHashMap<>();

    /**
     * Made once in the constructor from a new SessionCallback and passed to InputJniTools.start,
     * so the session reports its state to that single callback.
     */
    private final long callbackHandle;

    /**
     * Zero until the first connectDevice opens the session; after that it is kept and reused for
     * every device.
     */
    private long sessionHandle;

    private DMSDPInputController() {
        callbackHandle = InputJniTools.initCallBack(new SessionCallback());
    }

    /**
     * Synchronized so that two first callers cannot build two controllers, which would register
     * two native callbacks.
     */
    public static synchronized DMSDPInputController getInstance() {
        if (sInstance == null) {
            sInstance = new DMSDPInputController();
        }
        return sInstance;
    }

    public Map<String, InnerDMSDPDevice> getConnectingDeviceMap() {
        return connectingDeviceMap;
    }

    public int registerDMSDPListener(int businessId, IDMSDPListener listener) {
        if (listener == null) {
            return -2;
        }
        return DMSDPInputReceiveManager.getInstance().addReceiver(businessId, listener);
    }

    public int unRegisterDMSDPListener(int businessId, IDMSDPListener listener) {
        return DMSDPInputReceiveManager.getInstance().removeReceiver();
    }

    public int registerDataListener(int businessId, DMSDPDevice device, int appData, IDataListener listener) {
        if (listener == null) {
            return -2;
        }
        // A null device is passed on as null, whereas a null listener is refused.
        return DMSDPInputReceiveManager.getInstance().addReceiver(businessId,
                device == null ? null : DeviceConverter.toDomainDevice(device), appData, listener);
    }

    public int unRegisterDataListener(int businessId, DMSDPDevice device, int appData) {
        return DMSDPInputReceiveManager.getInstance().removeDataReceiver();
    }

    /**
     * Mouse data (types 23, 24, 25 and 28) goes to the virtual mouse; other data goes to the input
     * session of the device.
     */
    public int sendData(int businessId, DMSDPDevice device, int appData, byte[] data) {
        // Checked before the type switch, so empty data is refused for mouse data and device data
        // alike.
        if (data == null || data.length == 0) {
            return -2;
        }
        switch (appData) {
            case 23:
            case 24:
            case 25:
            case 28:
                return VirtualMouseKeyboardManager.getInstance().sendVirtualMouseKeyboardData(appData, data);
            default:
                // Only the device path needs a device; the mouse types above are sent without one.
                if (device == null) {
                    return -2;
                }
                return InputJniTools.sendInputData(sessionHandle, device.getDeviceId(), data) ? 0 : -1;
        }
    }

    /**
     * Starts the input session with the device; the session's state comes back through
     * SessionCallback.notifyServiceState.
     */
    public synchronized int connectDevice(int businessId, int businessType, DMSDPDevice device,
            Map localDeviceInfo) {
        if (device == null) {
            return -2;
        }
        // The businessType of the first connection decides how the shared session starts; later
        // connections with another type reuse the session unchanged.
        if (sessionHandle == 0) {
            sessionHandle = InputJniTools.start(callbackHandle, businessType == SERVICE_TYPE_INPUT);
        }
        InnerDMSDPDevice innerDevice = DeviceConverter.toDomainDevice(device);
        innerDevice.businessId = businessId;
        String deviceId = device.getDeviceId();
        // Recorded before the native start so SessionCallback can find the device for any state
        // the session reports. A failed start removes the entry again.
        connectingDeviceMap.put(deviceId, innerDevice);
        // The local device info reaches the native side as a JSON string, and a null map becomes
        // "{}".
        String caps = localDeviceInfo == null ? "{}" : JsonUtil.toJson(localDeviceInfo);
        if (!InputJniTools.nativeStartInputService(sessionHandle, deviceId, caps)) {
            // Only a masked id is logged: for example, "abcdefghij" appears as "abcd****ghij".
            DmsdpLog.logError(TAG, "start input service failed, device " + Util.anonymizeData(deviceId));
            connectingDeviceMap.remove(deviceId);
            return -1;
        }
        return 0;
    }

    public synchronized int disConnectDevice(int businessId, int businessType, DMSDPDevice device) {
        if (device == null) {
            return -2;
        }
        // Returns only whether the native stop was accepted; the device's map entry is left for
        // SessionCallback to drop.
        return InputJniTools.nativeStopInputService(sessionHandle, device.getDeviceId()) ? 0 : -1;
    }

    /**
     * Takes the device id as a plain string rather than a DMSDPDevice and acts on the shared
     * session handle.
     */
    public int pauseInputService(String deviceId, int businessId) {
        return InputJniTools.nativePauseInputService(sessionHandle, deviceId) ? 0 : -1;
    }

    public int resumeInputService(String deviceId, int businessId) {
        return InputJniTools.nativeResumeInputService(sessionHandle, deviceId) ? 0 : -1;
    }
}
