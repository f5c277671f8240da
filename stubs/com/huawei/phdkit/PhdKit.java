// Stand-in for the watch kit SDK's PhdKit: the client of the watch kit service. It runs its tasks
// (PhdKit$3 ... PhdKit$8) on one executor and keeps the listeners it was handed. A discovery
// answers with the watches in range, which the host's part puts there through setInRange, and runs
// on: a watch put in range later is reported to it, until another discovery takes its place; sent
// data goes nowhere.
package com.huawei.phdkit;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PhdKit {
    private static volatile PhdKit instance;

    // the watches in range by device id
    private static final Map<String, DvLiteDevice> IN_RANGE = new ConcurrentHashMap<>();

    public final Executor executor = Executors.newSingleThreadExecutor();
    public DeviceStateListener deviceStateListener;
    // the running discovery
    private DiscoveryListener discovery;
    final Map<String, DataReceiveListener> receivers = new ConcurrentHashMap<>();

    private PhdKit(Context context) {
    }

    public static PhdKit getInstance(Context context) {
        if (instance == null) {
            synchronized (PhdKit.class) {
                if (instance == null) {
                    instance = new PhdKit(context);
                }
            }
        }
        return instance;
    }

    /**
     * Checks a notification against its template before it is sent.
     */
    public static boolean a(int templateId, Notification notification) {
        return notification != null && templateId > 0;
    }

    void startDiscovery(DiscoveryListener listener) throws RemoteException {
        discovery = listener;
        listener.onDevicesFound(new ArrayList<>(IN_RANGE.values()));
    }

    /**
     * The host's part: a watch comes in range of this device or leaves it. A watch in range is
     * reported to the running discovery on the kit's executor, after a discovery that is starting.
     */
    public static void setInRange(DvLiteDevice watch, boolean inRange) {
        if (!inRange) {
            IN_RANGE.remove(watch.deviceId);
            return;
        }
        IN_RANGE.put(watch.deviceId, watch);
        PhdKit kit = instance;
        if (kit != null) {
            kit.executor.execute(() -> {
                DiscoveryListener listener = kit.discovery;
                if (listener == null) {
                    return;
                }
                try {
                    listener.onDevicesFound(Collections.singletonList(watch));
                } catch (RemoteException e) {
                    kit.discovery = null;
                }
            });
        }
    }

    void registerReceiver(String deviceId, DataReceiveListener listener) {
        receivers.put(deviceId, listener);
    }

    void subscribeDevice(String type, DeviceStateListener listener) {
        deviceStateListener = listener;
    }

    void unSubscribeDevice(String type, DeviceStateListener listener) {
        if (deviceStateListener == listener) {
            deviceStateListener = null;
        }
    }

    void sendNotification(int templateId, Notification notification, int eventAction, String deviceId) {
        Log.i("PhdKit", "sendNotification template " + templateId + ", action " + eventAction);
    }

    public void disconnectDevice(String deviceId, DataReceiveListener listener) {
        receivers.remove(deviceId, listener);
    }

    public void sendData(String deviceId, byte[] data) {
        Log.i("PhdKit", "sendData " + (data == null ? 0 : data.length) + " bytes, receiver " + receivers.containsKey(deviceId));
    }

    public void sendCommand(String deviceId, byte[] data, int type, int priority) {
        Log.i("PhdKit", "sendCommand type " + type + ", priority " + priority);
    }
}
