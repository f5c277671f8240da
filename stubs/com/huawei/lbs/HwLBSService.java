/*
 * Stand-in for the location service of the LBS app (com.huawei.lbs/com.huawei.lbs.HwLBSService),
 * another program. It keeps the callbacks and GPS lines it is given, numbers the geofences it is
 * asked to add, and answers add and remove with the ACTION_GEO_FENCE_RESULT broadcast (type 0 and
 * 1) the way the client's receiver reads it.
 */
package com.huawei.lbs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.SparseArray;

import com.huawei.lbs.batch.IHwSdkToServiceBatchCallback;
import com.huawei.lbs.geofence.GeofenceResult;
import com.huawei.lbs.geofence.HmsGeofenceRequest;
import com.huawei.lbs.vehicle.IHwSdkToServiceVehicleCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HwLBSService extends Service {
    public final List<String> gpsData = new ArrayList<>();
    public final Map<String, IHwSdkToLbsCallback> sdkCallbacks = new HashMap<>();
    public final Set<String> batchPackages = new HashSet<>();
    public final Map<String, IHwSdkToServiceBatchCallback> batchCallbacks = new HashMap<>();
    public final Map<String, IHwSdkToServiceVehicleCallback> vehicleCallbacks = new HashMap<>();
    public final SparseArray<HmsGeofenceRequest> geofences = new SparseArray<>();
    private int nextFenceId = 1;

    private final IHuaweiHiGeoService.Stub binder = new IHuaweiHiGeoService.Stub() {
        @Override
        public boolean registerSdkToLbsCallback(IHwSdkToLbsCallback callback, String packageName) {
            sdkCallbacks.put(packageName, callback);
            return true;
        }

        @Override
        public boolean unregisterSdkToLbsCallback(IHwSdkToLbsCallback callback, String packageName) {
            return sdkCallbacks.remove(packageName) != null;
        }

        @Override
        public boolean startBatch(String packageName) {
            return batchPackages.add(packageName);
        }

        @Override
        public void registerHwSdkToServiceBatchCallback(IHwSdkToServiceBatchCallback callback, String packageName) {
            batchCallbacks.put(packageName, callback);
        }

        @Override
        public boolean writeRemoteGpsData(String data) {
            gpsData.add(data);
            return true;
        }

        @Override
        public int[] addGeofence(List<HmsGeofenceRequest> requests, String packageName) {
            int[] ids = new int[requests.size()];
            ArrayList<GeofenceResult> results = new ArrayList<>();
            synchronized (geofences) {
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = nextFenceId++;
                    geofences.put(ids[i], requests.get(i));
                    results.add(new GeofenceResult(ids[i], 0));
                }
            }
            sendResult(0, results);
            return ids;
        }

        @Override
        public void removeGeofence(int[] fenceIds, String packageName) {
            ArrayList<GeofenceResult> results = new ArrayList<>();
            synchronized (geofences) {
                for (int id : fenceIds) {
                    results.add(new GeofenceResult(id, geofences.get(id) != null ? 0 : 1));
                    geofences.remove(id);
                }
            }
            sendResult(1, results);
        }

        @Override
        public void registerHwSdkToServiceVehicleCallback(IHwSdkToServiceVehicleCallback callback, String packageName) {
            vehicleCallbacks.put(packageName, callback);
        }

        @Override
        public void unregisterHwSdkToServiceVehicleCallback(IHwSdkToServiceVehicleCallback callback,
                String packageName) {
            vehicleCallbacks.remove(packageName);
        }
    };

    private void sendResult(int type, ArrayList<GeofenceResult> results) {
        Intent intent = new Intent("ACTION_GEO_FENCE_RESULT");
        intent.putExtra("type", type);
        intent.putParcelableArrayListExtra("result", results);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
