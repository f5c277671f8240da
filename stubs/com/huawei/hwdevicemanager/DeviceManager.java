// Stand-in for the system device manager SDK (com.huawei.hwdevicemanager), not available here.
// Keeps the packages that initialised it and their state callbacks. The trusted devices are those
// the account's device manager has bound that are online: the host's part puts them online or
// offline through setOnline, which the state callbacks hear of.
package com.huawei.hwdevicemanager;

import android.content.Context;
import android.os.Bundle;

import com.huawei.systemserver.dmaccessservice.common.DeviceBasicInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceManager {
    private static final int SUCCESS = 0;

    private static final int NOT_INITIALIZED = -1;

    private static DeviceManager instance;

    // the online trusted devices by network id
    private static final Map<String, DeviceBasicInfo> ONLINE = new ConcurrentHashMap<>();

    private final Map<String, IInitCallback> initialized = new ConcurrentHashMap<>();

    private final Map<String, IDeviceStateCallback> stateCallbacks = new ConcurrentHashMap<>();

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public int initDeviceManager(String packageName, IInitCallback callback) {
        initialized.put(packageName, callback);
        callback.onInitDone(SUCCESS);
        return SUCCESS;
    }

    public int unInitDeviceManager(String packageName, IInitCallback callback) {
        return initialized.remove(packageName) == null ? NOT_INITIALIZED : SUCCESS;
    }

    public int registerDeviceStateCallback(String packageName, Bundle extra, IDeviceStateCallback callback) {
        if (!initialized.containsKey(packageName)) {
            return NOT_INITIALIZED;
        }
        stateCallbacks.put(packageName, callback);
        return SUCCESS;
    }

    public int unregisterDeviceStateCallback(String packageName, IDeviceStateCallback callback) {
        return stateCallbacks.remove(packageName) == null ? NOT_INITIALIZED : SUCCESS;
    }

    public List<DeviceBasicInfo> getTrustedDeviceList(String packageName, Bundle extra) {
        return initialized.containsKey(packageName) ? new ArrayList<>(ONLINE.values()) : null;
    }

    /**
     * The host's part: a trusted device comes online or goes offline.
     */
    public static void setOnline(DeviceBasicInfo device, boolean online) {
        boolean changed = online ? ONLINE.put(device.getDeviceId(), device) == null
            : ONLINE.remove(device.getDeviceId()) != null;
        if (!changed) {
            return;
        }
        for (IDeviceStateCallback callback : getInstance(null).stateCallbacks.values()) {
            if (online) {
                callback.onDeviceOnline(device);
            } else {
                callback.onDeviceOffline(device);
            }
        }
    }
}
