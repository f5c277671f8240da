/*
 * Reports device connection state to EmcomManagerEx and registers or removes its connect
 * callbacks, finding each target method by name through reflection at call time. A null device, a
 * missing method or a failed invocation is logged and swallowed, so callers get no signal of
 * failure. reportDistributedCameraState chains the pieces: it builds a state JSON, sends it as a
 * notification for the DistributedCameraSink service, then unregisters that service for the
 * device.
 */
package com.huawei.common.connect;

import android.emcom.IConnectCallback;

import com.huawei.android.emcom.EmcomManagerEx;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceConnectManager {

    /**
     * Abstract binder stub for IConnectCallback; subclasses supply the callback methods and can be
     * passed to regConnectManagerEx.
     */
    public static abstract class DeviceConnectCallback extends IConnectCallback.Stub {
    }

    /**
     * Private so that Holder's INSTANCE is the only instance; all methods here are static, and the
     * class holds no state.
     */
    private DeviceConnectManager() {
    }

    /**
     * INSTANCE is built when Holder is first initialised, and the JVM's class
     * initialisation makes that happen once.
     */
    public static final class Holder {
        private static final DeviceConnectManager INSTANCE = new DeviceConnectManager();

        public static DeviceConnectManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Beyond logging, this does nothing and returns -1.
     */
    public static int unregisterLegacyConnectManager() {
        DmsdpLog.logDebug("EMUI_DeviceConnectManager", "in unRegConnectManager, the old interface is discarded.");
        return -1;
    }

    public static void notifyConnectManagerEx(InnerDMSDPDevice innerDMSDPDevice, String service, String state) {
        DmsdpLog.logInfo("EMUI_DeviceConnectManager", "in notifyConnectManagerEx:" + service);
        if (innerDMSDPDevice == null) {
            DmsdpLog.logError("EMUI_DeviceConnectManager", "notifyConnectManagerEx device is null");
            return;
        }
        try {
            EmcomManagerEx instance = EmcomManagerEx.getInstance();
            // getDeclaredMethod looks only at methods declared on the runtime class itself, and
            // needs an exact parameter list; anything else throws NoSuchMethodException, which the
            // catch below logs.
            Method declaredMethod = instance.getClass().getDeclaredMethod("notifyDeviceConnectState", String.class, String.class, String.class);
            if (declaredMethod != null) {
                // Arguments follow the lookup's parameter order: device id, service name, state
                // string.
                declaredMethod.invoke(instance, innerDMSDPDevice.deviceId, service, state);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            DmsdpLog.logError("EMUI_DeviceConnectManager", "notifyConnectManager failed");
        }
    }

    public static void regConnectManagerEx(InnerDMSDPDevice innerDMSDPDevice, String service, IConnectCallback callback) {
        DmsdpLog.logInfo("EMUI_DeviceConnectManager", "in regConnectManagerEx");
        if (innerDMSDPDevice == null) {
            DmsdpLog.logError("EMUI_DeviceConnectManager", "regConnectManagerEx device is null");
            return;
        }
        try {
            EmcomManagerEx instance = EmcomManagerEx.getInstance();
            // The callback is passed along with the device id and service; a DeviceConnectCallback
            // subclass fits this parameter.
            Method declaredMethod = instance.getClass().getDeclaredMethod("registerDeviceStateManagerCb", String.class, String.class, IConnectCallback.class);
            if (declaredMethod != null) {
                declaredMethod.invoke(instance, innerDMSDPDevice.deviceId, service, callback);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            DmsdpLog.logError("EMUI_DeviceConnectManager", "regConnectManagerEx failed");
        }
    }

    public static void unRegConnectManagerEx(InnerDMSDPDevice innerDMSDPDevice, String service) {
        DmsdpLog.logInfo("EMUI_DeviceConnectManager", "in unRegConnectManagerEx");
        if (innerDMSDPDevice == null) {
            DmsdpLog.logError("EMUI_DeviceConnectManager", "unRegConnectManagerEx device is null");
            return;
        }
        try {
            EmcomManagerEx instance = EmcomManagerEx.getInstance();
            // Removal takes only the device id and service name, the same pair used when
            // registering.
            Method declaredMethod = instance.getClass().getDeclaredMethod("unRegisterDeviceStateManagerCb", String.class, String.class);
            if (declaredMethod != null) {
                declaredMethod.invoke(instance, innerDMSDPDevice.deviceId, service);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            DmsdpLog.logError("EMUI_DeviceConnectManager", "unRegConnectManagerEx failed");
        }
    }

    public static void reportDistributedCameraState(InnerDMSDPDevice innerDMSDPDevice) {
        String service = "DistributedCameraSink";
        // The state is built with processState 0, and unregistration runs after notification so
        // the final state is sent before the callback is removed.
        notifyConnectManagerEx(innerDMSDPDevice, service, buildDeviceStateJson(innerDMSDPDevice.deviceId, 0));
        unRegConnectManagerEx(innerDMSDPDevice, service);
    }

    /**
     * Produces an object with deviceId, processState, errorCode 0 and eventTime in epoch
     * milliseconds; if a put throws, the string keeps only the fields added before it.
     */
    public static String buildDeviceStateJson(String deviceId, int processState) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("processState", processState);
            jsonObject.put("errorCode", 0);
            jsonObject.put("eventTime", System.currentTimeMillis());
        } catch (JSONException e) {
            DmsdpLog.logError("EMUI_DeviceConnectManager", "put json fail.");
        }
        return jsonObject.toString();
    }
}
