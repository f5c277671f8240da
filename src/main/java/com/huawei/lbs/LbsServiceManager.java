/*
 * Binds an app to the location service, tracks the binder's life and passes service events to the
 * app through the shared geofence manager's handler. The constructor builds the connection,
 * receivers and callbacks and, for the two HMS package names, loads stored geofence requests and
 * starts passive location updates. connectService binds and registers receivers once.
 * onServiceConnected then registers the SDK callback, links a death recipient, restarts batching
 * after a reconnect and, for HMS apps, resets the geofence manager. disconnectService undoes these
 * steps in order, and batching, GPS data writes and callback registration return false while no
 * service is set.
 */
package com.huawei.lbs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.huawei.lbs.api.LbsApiListener;
import com.huawei.lbs.batch.BatchListener;
import com.huawei.lbs.batch.IHwSdkToServiceBatchCallback;
import com.huawei.lbs.db.ContextHolder;
import com.huawei.lbs.db.GeofenceDao;
import com.huawei.lbs.geofence.DynamicGeofenceManager;
import com.huawei.lbs.geofence.HmsGeofenceRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class LbsServiceManager {
    /**
     * Package reported to the service in the bind intent and in each remote call; it falls back to
     * the context's own package when the constructor gets null or an empty string.
     */
    private String packageName;
    /**
     * True only when packageName is one of the two HMS names; it gates database loading, passive
     * updates, the geofence receiver and the geofence reset on connect.
     */
    private boolean isHmsApp;
    /**
     * Set from the binder in onServiceConnected and cleared on disconnection, binder death or
     * disconnectService; the remote calls below check it first.
     */
    public IHuaweiHiGeoService service;
    private Context context;
    private LbsCallback listener;
    /**
     * 0 for WGS84 or 1 for GCJ02, recomputed from a system setting on each connectService call.
     */
    private int coordinateSystem;
    /**
     * Sent to the service as the SDK_VERSION extra of the bind intent and logged by the
     * constructor.
     */
    private static String sdkVersion = "1.0.0.80";
    /**
     * A broadcaster must hold this permission for restartReceiver to get its intents.
     */
    private static String restartPermission = "com.huawei.lbs.permission.LBSSERVICE_RESTART";

    /*** Connected and registered flag */
    private boolean connected;
    /**
     * Set when bindService is called and cleared after unbindService, so disconnectService unbinds
     * at most once per bind.
     */
    private boolean bound;
    /**
     * Keeps receiver registration to one per connect/disconnect cycle, since connectService can
     * run again from the restart receiver.
     */
    private boolean receiversRegistered = false;

    /**
     * Only gates the entry log of disconnectService.
     */
    private boolean logEnabled = true;
    private static final String TAG = "HwIPLManager";
    private DynamicGeofenceManager geofenceManager;
    private static final Object lock = new Object();
    private IHwSdkToLbsCallback sdkCallback = null;

    private GeofenceDao gnssFenceDao;

    /**
     * Set only after the service accepts startBatch; disconnection and binder death leave it set,
     * so onServiceConnected and the restart receiver can start batching again.
     */
    private boolean batchStarted;
    private BatchListener batchListener;
    private LbsApiListener lbsStatusCallback;
    private ServiceConnection serviceConnection;
    private LocationListener passiveListener;
    private IHwSdkToServiceBatchCallback batchCallback;
    private BroadcastReceiver restartReceiver;
    private BroadcastReceiver geofenceReceiver;
    private LbsDeathRecipient deathRecipient;
    private IntentFilter intentFilter;

    private LbsServiceManager(Context context, LbsCallback listener, String packageName) {
        service = null;
        batchStarted = false;
        batchListener = null;
        this.listener = null;
        receiversRegistered = false;
        lbsStatusCallback = null;
        connected = false;
        isHmsApp = false;
        coordinateSystem = 0;
        this.serviceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder serice) {
                Log.i(TAG, "onServiceConnected.");
                // The SDK callback registration on the next line returns false unless this field
                // is already set.
                LbsServiceManager.this.service = IHuaweiHiGeoService.Stub.asInterface(serice);
                LbsServiceManager.this.registerSdkToLbsCallback();
                try {
                    if (LbsServiceManager.this.service != null) {
                        // Linking deathRecipient lets binderDied clear the service and report the
                        // loss if the service process dies; a failed link is only logged.
                        LbsServiceManager.this.service.asBinder().linkToDeath(LbsServiceManager.this.deathRecipient, 0);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "IBinder register linkToDeath function fail.");
                }
                // connected is cleared only by disconnectService, so it is still true here on a
                // reconnect after the service died or disconnected. batchStarted is reset first
                // because startBatch returns early while it is set, which would skip the remote
                // start on the new binder.
                if (LbsServiceManager.this.connected && LbsServiceManager.this.batchStarted) {
                    LbsServiceManager.this.batchStarted = false;
                    if (LbsServiceManager.this.startBatch()) {
                        Log.d(TAG, "Batch start again success");
                    } else {
                        Log.d(TAG, "Batch start again  failed");
                    }
                }
                // Set after the batch check, so the first connection never restarts batching.
                LbsServiceManager.this.connected = true;
                // Geofences held by the previous service instance are gone. The manager's tables
                // are emptied and manageFenceId goes back to -1, then the stored requests are
                // cleared by reAddHmsGeofences.
                if (LbsServiceManager.this.isHmsApp) {
                    LbsServiceManager.this.geofenceManager.gService = LbsServiceManager.this.service;
                    DynamicGeofenceManager manager = LbsServiceManager.this.geofenceManager;
                    Log.d("++DynamicGeofenceManager", "reset begin");
                    manager.allLbsRequests = new SparseArray<>();
                    manager.allHmsRequests = new SparseArray<>();
                    manager.dwellRunnables = new SparseArray<>();
                    manager.manageFenceId = -1;
                    DynamicGeofenceManager.initHmsGeofenceId();
                    Log.d("++DynamicGeofenceManager", "reset end");
                    LbsServiceManager.this.reAddHmsGeofences();
                }
                Log.i(TAG, "call app onServiceConnected ");
                // Runs for every connection; the app listener is stored on the manager before
                // message code 10 is posted, so it is in place before the handler can see the
                // message.
                DynamicGeofenceManager manager = LbsServiceManager.this.geofenceManager;
                LbsCallback others = LbsServiceManager.this.listener;
                manager.huaweiHiGeoServiceConnection = others;
                Bundle extras = new Bundle();
                Message msg = manager.handler.obtainMessage(10);
                msg.setData(extras);
                msg.sendToTarget();
            }

            public final void onServiceDisconnected(ComponentName className) {
                Log.i(TAG, "onServiceDisconnected.");
                try {
                    // Clearing service makes later remote calls return false until the next
                    // connection; connected and batchStarted are left as they are, so a reconnect
                    // restarts batching.
                    if (LbsServiceManager.this.service != null) {
                        LbsServiceManager.this.service.asBinder().unlinkToDeath(LbsServiceManager.this.deathRecipient, 0);
                        LbsServiceManager.this.service = null;
                    }
                } catch (Exception e) {
                    LbsLogger.logException(LbsServiceManager.TAG, "IBinder register unlinkToDeath function fail.", e);
                }
                Log.i(TAG, "call app onServiceDisconnected ");
                DynamicGeofenceManager manager = LbsServiceManager.this.geofenceManager;
                LbsCallback others = LbsServiceManager.this.listener;
                manager.huaweiHiGeoServiceConnection = others;
                Bundle extras = new Bundle();
                // Posts message code 11 for the app listener, mirroring the connected path.
                Message msg = manager.handler.obtainMessage(11);
                msg.setData(extras);
                msg.sendToTarget();
            }
        };
        this.passiveListener = new LocationListener() {
            public final void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(TAG, "[Passive]" + provider + "onStatusChanged");
            }

            public final void onProviderEnabled(String provider) {
                Log.d(TAG, "[Passive]" + provider + "onProviderEnabled");
            }

            public final void onProviderDisabled(String provider) {
                Log.d(TAG, "[Passive]" + provider + "onProviderDisabled");
            }

            // Only logs. The passive updates requested in the constructor go to the geofence
            // manager's own listener.
            public final void onLocationChanged(Location location) {
                Log.d(TAG, "onLocationChanged");
                if (location == null) {
                    Log.d(TAG, "location is null.");
                }
            }
        };
        // Registered with the service by startBatch after the service accepts a batch start.
        this.batchCallback = new IHwSdkToServiceBatchCallback.Stub() {
            @Override
            public final void onBatchStatus(int status) throws RemoteException {
                Log.d(TAG, "IHwSdkToServiceBatchCallback testNum " + status);
            }

            @Override
            public final void onBatchLocations(List<Location> locations) throws RemoteException {
                Log.d(TAG, "IHwSdkToServiceBatchCallback locations " + locations.size());
                if (locations.size() > 0 && LbsServiceManager.this.batchListener != null) {
                    BatchListener currentListener = LbsServiceManager.this.batchListener;
                }
            }
        };
        this.restartReceiver = new BroadcastReceiver() {
            public final void onReceive(Context context, Intent intent) {
                Log.d(TAG, "serviceRestartReceiver onReceive begin...");
                if (intent == null) {
                    Log.d(TAG, "serviceRestartReceiver intent is null.");
                } else if ("ACTION_LBS_SERVICE_START".equals(intent.getAction()) && LbsServiceManager.this.connected) {
                    Log.d(TAG, "LBS Service restart");
                    // Message code 12 is posted only when the app has set a status callback.
                    LbsApiListener geofencerStatusCallback = LbsServiceManager.this.lbsStatusCallback;
                    if (geofencerStatusCallback != null) {
                        DynamicGeofenceManager manager = LbsServiceManager.this.geofenceManager;
                        manager.serviceLinkExceptionCallback = geofencerStatusCallback;
                        Bundle data = new Bundle();
                        Message msg = manager.handler.obtainMessage(12);
                        msg.setData(data);
                        msg.sendToTarget();
                    }
                    // connectService binds only while service is null, so this rebinds only when
                    // the old binder is gone; batching then restarts in onServiceConnected.
                    if (LbsServiceManager.this.batchStarted) {
                        LbsServiceManager.this.connectService();
                    }
                }
            }
        };
        // Registered only for HMS apps; turns geofence result broadcasts into handler messages
        // chosen by the intent's type extra.
        this.geofenceReceiver = new BroadcastReceiver() {
            public final void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    Log.d(LbsServiceManager.TAG, "lbsServiceReceiver intent is null.");
                    return;
                }
                String action = intent.getAction();
                Log.d(LbsServiceManager.TAG, "lbsServiceReceiver action=" + action);
                if ("ACTION_GEO_FENCE_RESULT".equals(action)) {
                    try {
                        // A missing type reads as -1 and goes to the default branch.
                        int type = intent.getIntExtra("type", -1);
                        Log.d(LbsServiceManager.TAG, "pendingIntent type=" + type);
                        ArrayList results;
                        switch (type) {
                            // Types 0 and 1 carry a result list and become message codes 4 and 6;
                            // a missing list ends the call with no message.
                            case 0: {
                                results = intent.getParcelableArrayListExtra("result");
                                if (results != null) {
                                    DynamicGeofenceManager manager = LbsServiceManager.this.geofenceManager;
                                    Bundle data = new Bundle();
                                    data.putParcelableArrayList("GEOFENCE_RESULT", results);
                                    Message msg = manager.handler.obtainMessage(4);
                                    msg.setData(data);
                                    msg.sendToTarget();
                                    return;
                                }
                                return;
                            }
                            case 1: {
                                results = intent.getParcelableArrayListExtra("result");
                                if (results == null) {
                                    return;
                                }
                                DynamicGeofenceManager manager = LbsServiceManager.this.geofenceManager;
                                Bundle data = new Bundle();
                                data.putParcelableArrayList("GEOFENCE_RESULT", results);
                                Message msg = manager.handler.obtainMessage(6);
                                msg.setData(data);
                                msg.sendToTarget();
                                return;
                            }
                            case 2: {
                                // Type 2 forwards one event: a missing id, transition or timestamp
                                // becomes -1 and a missing location null.
                                DynamicGeofenceManager manager = LbsServiceManager.this.geofenceManager;
                                int fenceId = intent.getIntExtra("geofenceId", -1);
                                int transition = intent.getIntExtra("transition", -1);
                                long timestamp = intent.getLongExtra("timestamp", -1);
                                Location location = (Location) intent.getParcelableExtra("location");
                                Bundle data = new Bundle();
                                data.putInt("geofenceId", fenceId);
                                data.putInt("transition", transition);
                                data.putLong("timestamp", timestamp);
                                data.putParcelable("location", location);
                                Message msg = manager.handler.obtainMessage(8);
                                msg.setData(data);
                                msg.sendToTarget();
                                return;
                            }
                            default:
                                Log.d(LbsServiceManager.TAG, "not match any type type =" + type);
                                return;
                        }
                    } catch (Exception e) {
                        LbsLogger.logException(LbsServiceManager.TAG, "get intent data fail.", e);
                    }
                }
            }
        };
        this.context = context;
        this.listener = listener;
        // TextUtils.isEmpty is also true for null, so both null and an empty name fall back to the
        // context's package.
        if (TextUtils.isEmpty(packageName)) {
            this.packageName = this.context.getPackageName();
        } else {
            this.packageName = packageName;
        }
        this.deathRecipient = new LbsDeathRecipient();
        this.intentFilter = new IntentFilter();
        // Only the restart action goes in this filter; the geofence receiver gets its own filter
        // in connectService.
        this.intentFilter.addAction("ACTION_LBS_SERVICE_START");
        // Each instance has its own stub, which it registers and later unregisters.
        sdkCallback = new IHwSdkToLbsCallback.Stub() {};
        this.isHmsApp = "com.huawei.hwid".equals(this.packageName) || "com.huawei.hms".equals(this.packageName);
        // The first manager built stores its context in the shared holder; later ones leave it as
        // it is.
        ContextHolder holder = ContextHolder.getInstance();
        if (holder.context == null) {
            holder.context = this.context;
        }
        // Every callback above posts to this manager's handler, so it is set here before
        // connectService can run.
        this.geofenceManager = DynamicGeofenceManager.getInstance(this.context, this.packageName);
        if (this.isHmsApp) {
            initDb();
            DynamicGeofenceManager manager = this.geofenceManager;
            Log.d("++DynamicGeofenceManager", "startPassiveLocationListener.isPassiveLocationUpdatesListening=" + manager.isPassiveListening);
            // Passive updates start once per manager and only when the location manager exists,
            // the passive provider is enabled and fine location is granted; they ask for at most
            // one update per 1000 ms with no minimum distance. Without the permission
            // isPassiveListening stays false, so a later manager retries.
            if (!manager.isPassiveListening) {
                if (manager.locationManager == null) {
                    Log.d("++DynamicGeofenceManager", "startPassiveLocationListener.mLocationManager is null");
                } else {
                    if (manager.context != null && DynamicGeofenceManager.isProviderEnabled(manager.context, "passive")) {
                        if (manager.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
                            manager.locationManager.requestLocationUpdates("passive", 1000, 0.0f, manager.passiveListener);
                            manager.isPassiveListening = true;
                            Log.d("++DynamicGeofenceManager", "startPassiveLocationListener.success.");
                        }
                    }
                    Log.d("++DynamicGeofenceManager", "startPassiveLocationListener.end.");
                }
            }
        }
        Log.i(TAG, "LBS SDK version is " + sdkVersion + " package name " + this.packageName);
    }

    /**
     * binderDied runs on a binder thread when the service process dies. It clears service so
     * connectService can bind again and, when the app set a status callback, posts message code
     * 13; connected and batchStarted stay set.
     */
    final class LbsDeathRecipient implements IBinder.DeathRecipient {
        private LbsDeathRecipient() {
        }

        public final void binderDied() {
            Log.d(LbsServiceManager.TAG, "Lbs service has died!");
            if (LbsServiceManager.this.service != null) {
                LbsServiceManager.this.service.asBinder().unlinkToDeath(LbsServiceManager.this.deathRecipient, 0);
                LbsServiceManager.this.service = null;
            }
            if (LbsServiceManager.this.lbsStatusCallback != null) {
                DynamicGeofenceManager manager = LbsServiceManager.this.geofenceManager;
                manager.serviceLinkExceptionCallback = LbsServiceManager.this.lbsStatusCallback;
                Bundle extras = new Bundle();
                Message msg = manager.handler.obtainMessage(13);
                msg.setData(extras);
                msg.sendToTarget();
            }
        }
    }

    /**
     * An empty package name makes the constructor use the context's own package.
     */
    public LbsServiceManager(Context context, LbsCallback listener) {
        this(context, listener, "");
    }

    /**
     * Binds only while service is null; unbinding first drops any earlier binding, and the
     * exception thrown for a connection that was never bound is only logged. The coordinate system
     * is recomputed on every call, bound or not.
     */
    public final void connectService() {
        Log.i(TAG, "connectService");
        if (this.service == null) {
            Intent intent = new Intent();
            intent.putExtra("SDK_VERSION", sdkVersion);
            intent.putExtra("PACKAGE_NAME", this.packageName);
            intent.setClassName("com.huawei.lbs", "com.huawei.lbs.HwLBSService");
            try {
                Log.d(TAG, "connectService : unbindService before bind start.");
                this.context.unbindService(this.serviceConnection);
                Log.d(TAG, "connectService : unbindService before bind end.");
            } catch (Exception e) {
                Log.e(TAG, "connectService : unbindService error.");
            }
            Log.d(TAG, "connectService : bind start.");
            // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not running;
            // service itself is set later, in onServiceConnected.
            this.context.bindService(intent, this.serviceConnection, 1);
            Log.d(TAG, "connectService : bind end.");
            this.bound = true;
            if (!this.receiversRegistered) {
                // The restart broadcast is accepted only from senders holding restartPermission;
                // RECEIVER_EXPORTED lets it arrive from another app's process.
                this.context.registerReceiver(this.restartReceiver, this.intentFilter, restartPermission, null, Context.RECEIVER_EXPORTED);
                if (this.isHmsApp) {
                    this.context.registerReceiver(this.geofenceReceiver, new IntentFilter("ACTION_GEO_FENCE_RESULT"), "com.huawei.lbs.permission.LBS_SERVICE_GEOFENCE_ACTION", null, Context.RECEIVER_EXPORTED);
                }
                this.receiversRegistered = true;
            }
            Log.d(TAG, "Connect Service.");
        }
        this.coordinateSystem = getCoordinateSystem(this.context);
    }

    /**
     * Tears down in order: unlink the death recipient, unregister receivers, unregister the SDK
     * callback while service is still set, clear connected, unbind, then call the app's onStop
     * only if a service was set. batchStarted is left as it is, and the result is always true.
     */
    public final boolean disconnectService() {
        if (this.logEnabled) {
            Log.d(TAG, "disconnectService");
        }
        if (this.service != null) {
            try {
                // unlinkToDeath throws NoSuchElementException when no link exists, for example
                // after linkToDeath failed.
                this.service.asBinder().unlinkToDeath(this.deathRecipient, 0);
            } catch (NoSuchElementException e) {
                Log.e(TAG, "unlinkToDeath error.");
            }
        }
        if (this.receiversRegistered) {
            this.context.unregisterReceiver(this.restartReceiver);
            if (this.isHmsApp) {
                this.context.unregisterReceiver(this.geofenceReceiver);
            }
            this.receiversRegistered = false;
        }
        // Must run before service is cleared below, since it returns false without a service.
        unregisterSdkToLbsCallback();
        this.connected = false;
        // unbindService does not call onServiceDisconnected, so service is still set here and is
        // cleared just below.
        if (this.bound) {
            this.context.unbindService(this.serviceConnection);
            this.bound = false;
        }
        if (this.service != null) {
            this.listener.onStop();
            this.service = null;
        }
        return true;
    }

    /**
     * Returns the service's answer, or false when no service is set or the call fails;
     * onServiceConnected calls it after each bind.
     */
    public final boolean registerSdkToLbsCallback() {
        Log.d(TAG, "registerSdkToLbsCallback");
        if (this.service == null) {
            Log.e(TAG, "mService is null.");
            return false;
        }
        try {
            return this.service.registerSdkToLbsCallback(sdkCallback, this.packageName);
        } catch (RemoteException e) {
            LbsLogger.logException(TAG, "registerSdkToLbsCallback error:", e);
            return false;
        }
    }

    private boolean unregisterSdkToLbsCallback() {
        Log.d(TAG, "unregisterSdkToLbsCallback");
        if (this.service == null) {
            Log.e(TAG, "mService is null.");
            return false;
        }
        try {
            return this.service.unregisterSdkToLbsCallback(sdkCallback, this.packageName);
        } catch (RemoteException e) {
            LbsLogger.logException(TAG, "unregisterSdkToLbsCallback error:", e);
            return false;
        }
    }

    /**
     * Runs only for the hwid package, on each connection. It deletes every stored request row by
     * id and asks the geofence manager to remove the deduplicated set of their service-side fence
     * ids; nothing here adds fences back. Returns early when the query fails or finds no rows.
     */
    protected final void reAddHmsGeofences() {
        Log.d(TAG, "reAddHmsGeofences.packageName=" + this.packageName);
        if (!"com.huawei.hwid".equals(this.packageName)) {
            return;
        }
        // Deletes go through this new dao, while the read uses gnssFenceDao, which initDb set in
        // the constructor for HMS apps.
        GeofenceDao geofenceDao = new GeofenceDao();
        List<HmsGeofenceRequest> hmsGoefenceRequests = new ArrayList<>();
        try {
            hmsGoefenceRequests = this.gnssFenceDao.queryAll();
        } catch (Exception e) {
            LbsLogger.logException(TAG, "error:initDb: gnssFenceDao.queryAll error.", e);
            return;
        }
        Log.d(TAG, "reAddHmsGeofences.hmsGoefenceRequests.size()=" + hmsGoefenceRequests.size());
        if (hmsGoefenceRequests.size() == 0) {
            return;
        }
        Log.d(TAG, "reAddHmsGeofences.remove hmsGoefenceRequest in db. begin");
        // The set drops repeats: requests with lbsFenceId 7, 7 and 9 give idsArr holding 7 and 9
        // in HashSet order and a count of 2.
        Set<Integer> lbsIds = new HashSet<>();
        for (HmsGeofenceRequest hmsGeofenceRequest : hmsGoefenceRequests) {
            Log.d(TAG, "reAddHmsGeofences.remove hmsGoefenceRequest in db. id=" + hmsGeofenceRequest.id);
            lbsIds.add(Integer.valueOf(hmsGeofenceRequest.lbsFenceId));
            Object[] bindArgs = {hmsGeofenceRequest.id};
            try {
                geofenceDao.database.execSQL("DELETE FROM T_GNSSFENCE WHERE ID = ?", bindArgs);
            } catch (SQLException e) {
                Log.e(GeofenceDao.TAG, "remove exception:" + e.getMessage());
            }
        }
        int[] idsArr = new int[lbsIds.size()];
        int index = 0;
        for (Integer boxedId : lbsIds) {
            int lbsId = boxedId.intValue();
            idsArr[index] = lbsId;
            index++;
        }
        try {
            Log.d(TAG, "dynamicGeofenceManager.removeGeofenceByPage begin" + lbsIds.size());
            // The count and the array always agree, since the array is sized from the same set.
            this.geofenceManager.removeGeofenceIds(lbsIds.size(), idsArr);
            Log.d(TAG, "dynamicGeofenceManager.removeGeofenceByPage end" + lbsIds.size());
        } catch (RemoteException e) {
            LbsLogger.logException(TAG, "dynamicGeofenceManager.removeGeofenceByPage error.", e);
        }
        Log.d(TAG, "reAddHmsGeofences.remove hmsGoefenceRequest in db. end");
    }

    /**
     * Returns 1 (GCJ02) when the device reports HiFence support, otherwise 0 (WGS84).
     */
    private static int getCoordinateSystem(Context mContext) {
        if (isSupportHiFence(mContext)) {
            Log.i(TAG, "getCoordinateSystem GCJ02");
            return 1;
        }
        Log.i(TAG, "getCoordinateSystem WGS84");
        return 0;
    }

    /**
     * Synchronized on this instance, so concurrent calls run one at a time. Returns false without
     * a service, true at once when batching is already on, else the service's answer; on success
     * the batch callback is registered before the flag is set. A RemoteException leaves the result
     * false.
     */
    public synchronized boolean startBatch() {
        boolean success = false;
        if (this.service == null) {
            Log.e(TAG, "startBatch failed,service has disconnected");
            return false;
        } else if (this.batchStarted) {
            Log.d(TAG, "startBatch successful");
            return true;
        } else {
            try {
                success = this.service.startBatch(this.packageName);
                if (success) {
                    Log.d(TAG, "startBatch successful");
                    registerHwSdkToServiceBatchCallback(this.batchCallback);
                    this.batchStarted = true;
                } else {
                    Log.e(TAG, "startBatch failed");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return success;
        }
    }

    /**
     * Registration errors are only printed; startBatch still marks batching as started.
     */
    private void registerHwSdkToServiceBatchCallback(IHwSdkToServiceBatchCallback callback) {
        try {
            if (this.service != null) {
                this.service.registerHwSdkToServiceBatchCallback(callback, this.packageName);
                Log.d(TAG, "registerHwSdkToServiceBatchCallback successful");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "registerHwSdkToServiceBatchCallback successful");
    }

    /**
     * Passes the string through and returns the service's answer, or false when no service is set
     * or the call fails.
     */
    public final boolean writeRemoteGpsData(String gpsData) {
        Log.d(TAG, "writeRemoteGpsData");
        if (this.service == null) {
            Log.e(TAG, "mService is null.");
            return false;
        }
        try {
            return this.service.writeRemoteGpsData(gpsData);
        } catch (RemoteException e) {
            LbsLogger.logException(TAG, "writeRemoteGpsData error:", e);
            return false;
        }
    }

    /**
     * Creates gnssFenceDao, which reAddHmsGeofences reads later, and logs what it holds; a failed
     * query leaves the empty list, so the loop does nothing.
     */
    private void initDb() {
        Log.i(TAG, "initDb");
        this.gnssFenceDao = new GeofenceDao();
        List<HmsGeofenceRequest> hmsGoefenceRequests = new ArrayList<>();
        try {
            hmsGoefenceRequests = this.gnssFenceDao.queryAll();
        } catch (Exception e) {
            LbsLogger.logException(TAG, "error:initDb: gnssFenceDao.queryAll error.", e);
        }
        for (HmsGeofenceRequest hmsGeofenceRequest : hmsGoefenceRequests) {
            Log.d(TAG, "hmsGeofenceRequest.info: " + hmsGeofenceRequest.retryCount + "," + hmsGeofenceRequest.lbsFenceId);
        }
        Log.d(TAG, "hmsGeofenceRequests: " + hmsGoefenceRequests.size());
    }

    /**
     * Reads the system setting is_support_hifence through the application context; a missing
     * setting counts as 0, so the result is false.
     */
    private static boolean isSupportHiFence(Context mContext) {
        return Settings.System.getInt(mContext.getApplicationContext().getContentResolver(), "is_support_hifence", 0) == 1;
    }
}
