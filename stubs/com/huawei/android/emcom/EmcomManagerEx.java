// Stand-in for the vendor framework's com.huawei.android.emcom.EmcomManagerEx (the emcom
// connection manager): keeps the device state callbacks and last states it is given; radar
// reports go to the log. One-hop modules are registered, but no one-hop radio link exists here:
// a discovery finds no device, and connect, disconnect and send reach no peer.
package com.huawei.android.emcom;

import android.emcom.IConnectCallback;
import android.emcom.IOnehopCallback;
import android.emcom.OnehopSendDataPara;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EmcomManagerEx {
    private static final EmcomManagerEx INSTANCE = new EmcomManagerEx();

    private final Map<String, IConnectCallback> callbacks = new ConcurrentHashMap<>();

    private final Map<String, String> states = new ConcurrentHashMap<>();

    private final Map<String, IOnehopCallback> onehopModules = new ConcurrentHashMap<>();

    public static EmcomManagerEx getInstance() {
        return INSTANCE;
    }

    public void reportCommunicationRadarInfo(JSONObject info, String extra) {
        Log.i("EmcomManagerEx", "radar " + info + " " + extra);
    }

    public void notifyDeviceConnectState(String deviceId, String service, String state) {
        states.put(deviceId + "#" + service, state);
    }

    public void registerDeviceStateManagerCb(String deviceId, String service, IConnectCallback callback) {
        callbacks.put(deviceId + "#" + service, callback);
    }

    public void unRegisterDeviceStateManagerCb(String deviceId, String service) {
        callbacks.remove(deviceId + "#" + service);
    }

    public int onehopRegisterModule(String moduleName, IOnehopCallback callback) {
        onehopModules.put(moduleName, callback);
        return 0;
    }

    public int onehopStartDeviceFind(String moduleName, boolean isActive) {
        return onehopModules.containsKey(moduleName) ? 0 : -1;
    }

    public int onehopConnectDevice(String deviceId, String moduleName, int type, String option) {
        return -1;
    }

    public int onehopDisconnectDevice(String deviceId, String moduleName, int type, String option) {
        return -1;
    }

    public int onehopSendData(OnehopSendDataPara para) {
        return -1;
    }
}
