// Stand-in for the AiLife core service of the home-device framework app
// (com.huawei.hilink.framework/com.huawei.hilink.framework.aidl.AiLifeCoreService): it keeps the
// homes, the devices of each home and the devices in local range that it is given, and answers
// every IAiLifeCoreService call through the caller's ICommCallback.
package com.huawei.hilink.framework.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AiLifeCoreService extends Service {
    /**
     * Homes of the signed-in account.
     */
    public static final List<Map<String, Object>> HOMES = new CopyOnWriteArrayList<>();

    /**
     * Devices of each home, by home id.
     */
    public static final Map<String, List<Map<String, Object>>> DEVICES = new ConcurrentHashMap<>();

    /**
     * Devices in local range, each as the JSON text it reports to a scan.
     */
    public static final List<String> NEARBY = new CopyOnWriteArrayList<>();

    private final Set<String> scans = ConcurrentHashMap.newKeySet();

    @Override
    public IBinder onBind(Intent intent) {
        return new CoreBinder(intent.getIntExtra("clientVersion", 0));
    }

    private final class CoreBinder extends IAiLifeCoreService.Stub {
        private final int version;

        CoreBinder(int version) {
            this.version = version;
        }

        @Override
        public int getCount() {
            return version;
        }

        @Override
        public void update(ICommCallback callback) throws RemoteException {
            callback.onCommMessage(getPackageName(), 0, "", "");
        }

        @Override
        public void lookup(String clientInfo, ICommCallback callback) throws RemoteException {
            callback.onCommMessage(getPackageName(), 0, "", clientInfo);
        }

        @Override
        public void unbind(String scanId, ICommCallback callback) throws RemoteException {
            if (scans.remove(scanId)) {
                callback.onCommMessage(getPackageName(), 0, "stop scan success", "");
            } else {
                callback.onCommMessage(getPackageName(), -1, "no such scan", "");
            }
        }

        @Override
        public void dispatch(int source, String homeId, ICommCallback callback) throws RemoteException {
            List<Map<String, Object>> devices = DEVICES.get(homeId);
            callback.onCommMessage(getPackageName(), 0, "",
                JSON.toJSONString(devices == null ? new ArrayList<>() : devices));
        }

        @Override
        public void dispatch(ICommCallback callback) throws RemoteException {
            callback.onCommMessage(getPackageName(), 0, "", JSON.toJSONString(HOMES));
        }

        /**
         * The device answers a plugin command by echoing its data back in a plugin result.
         */
        @Override
        public void sendLocalCommand(String command, ICommCallback callback) throws RemoteException {
            JSONObject request;
            try {
                request = JSON.parseObject(command);
            } catch (JSONException e) {
                request = null;
            }
            if (request == null || !request.containsKey("plugin")) {
                callback.onCommMessage(getPackageName(), -4, "params is invalid", null);
                return;
            }
            JSONObject result = new JSONObject();
            result.put("errcode", 0);
            result.put("plugin", request.getString("plugin"));
            result.put("cmdType", request.getIntValue("commandType"));
            String data = request.getString("data");
            try {
                result.put("data", JSON.parseObject(data));
            } catch (JSONException e) {
                result.put("data", data);
            }
            callback.onCommMessage(getPackageName(), 0, "", result.toJSONString());
        }

        @Override
        public void k(String scanParams, ICommCallback callback) throws RemoteException {
            String scanId = UUID.randomUUID().toString();
            scans.add(scanId);
            callback.onCommMessage(getPackageName(), 9104, "", JSON.toJSONString(new String[] {scanId}));
            callback.onCommMessage(getPackageName(), 9101, "", JSON.toJSONString(NEARBY));
        }
    }
}
