// Stand-in for the vendor framework's com.huawei.android.emcom.EmcomManagerEx (the emcom
// connection manager): radar reports go to the log; device states and their callbacks reach no
// one. One-hop modules are registered, but no one-hop radio link exists here:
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

    private final Map<String, IOnehopCallback> onehopModules = new ConcurrentHashMap<>();

    public static EmcomManagerEx getInstance() {
        return INSTANCE;
    }

    public void reportCommunicationRadarInfo(JSONObject info, String extra) {
        Log.i("EmcomManagerEx", "radar " + info + " " + extra);
    }

    public void notifyDeviceConnectState(String deviceId, String service, String state) {
    }

    public void registerDeviceStateManagerCb(String deviceId, String service, IConnectCallback callback) {
    }

    public void unRegisterDeviceStateManagerCb(String deviceId, String service) {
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
