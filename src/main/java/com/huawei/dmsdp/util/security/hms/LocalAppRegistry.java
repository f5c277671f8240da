/*
 * Keeps, for each calling uid, a client's registration, its remote callback and its result
 * listener, and moves that uid through the permission flow using the hooks of HmsPermissionBase.
 * register stores all three under Binder.getCallingUid and, once the service is bound, asks the
 * kit to bind the app. onAppBound then requests the permission asynchronously or fails the client,
 * and onCallbackReceived delivers the final code to the callback and the listener and then drops
 * both. A failed service init sends 801 to every stored callback and clears them.
 */
package com.huawei.dmsdp.util.security.hms;

import android.os.Binder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.events.ServiceNotifier;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpsdk.localapp.IDeviceCallback;

import java.util.concurrent.ConcurrentHashMap;

public final class LocalAppRegistry extends HmsPermissionBase {
    private static final String TAG = "HmsLocalAppPermission";

    /**
     * Guards callbackMap and listenerMap. It is separate from the static lock in the base class
     * and from this object's monitor, which the synchronized methods hold.
     */
    private final Object lock = new Object();

    /**
     * Keyed by calling uid; stays null until initialize runs from init.
     */
    private ConcurrentHashMap<Integer, IDeviceCallback> callbackMap = null;

    /**
     * Keyed by calling uid, like callbackMap; stays null until initialize runs from init.
     */
    private ConcurrentHashMap<Integer, ResultListener> listenerMap = null;

    public final synchronized void register(ServiceRegistration appParam,
                                                  IDeviceCallback callback, ResultListener listener)
        throws RemoteException {
        final long startTimestamp = System.currentTimeMillis();
        final long startClock = SystemClock.elapsedRealtime();
        // A null registry means init has not run; the method returns without sending any report.
        if (registry == null) {
            DmsdpLog.logError(TAG, "registerService: mParameters is null");
            return;
        }
        CallerInfo callerInfo = new CallerInfo(appParam, registry.context);
        if (kitAssistant == null) {
            DmsdpLog.logDebug(TAG, "registerService: mAssistant is null");
            ServiceNotifier.getInstance().reportForData(callerInfo, "registerService", startTimestamp,
                    startClock, 805);
            return;
        }

        // A registration with no appId or no packageName is reported with 805, and nothing is
        // stored.
        if (appParam.appId == null || appParam.packageName == null) {
            DmsdpLog.logDebug(TAG, "registerService: thirdPartyAppId is" + appParam.appId);
            ServiceNotifier.getInstance().reportForData(callerInfo, "registerService", startTimestamp,
                    startClock, 805);
            return;
        }

        // Identifies the client only when called on a binder thread serving that client's call.
        int appUid = Binder.getCallingUid();
        ConcurrentHashMap<Integer, ServiceRegistration> packageList = registry.packageList;
        if (packageList == null) {
            HwLog.e("DMSDP_HmsParameters", "addPackageInfo packageList is null:" + appUid);
        } else if (packageList.get(appUid) != null) {
            HwLog.d("DMSDP_HmsParameters", "addPackageInfo: appUid has exist");
        } else {
            packageList.put(appUid, appParam);
        }
        addCallback(appUid, callback);
        addAppBindHmsListener(appUid, listener);
        // May block for up to 3 seconds while holding this object's monitor, so other register and
        // unregister calls wait for it.
        if (checkServiceBound()) {
            // Binds using the appId string the client supplied, not the one read from package
            // meta-data.
            kitAssistant.onAppBind(appParam.appId, appUid);
        }
        // Reported with 0 even when the service did not bind in time; binding then happens later
        // in onInitFinish.
        ServiceNotifier.getInstance().reportForData(callerInfo, "registerService", startTimestamp,
                startClock, 0);
        DmsdpLog.logDebug(TAG, "registerService: " + registry.bound + " appId:" + appParam.appId
                + " packageName:" + appParam.packageName + "appUid:" + appUid);
    }

    public final synchronized void unregister() throws RemoteException {
        final long startTimestamp = System.currentTimeMillis();
        final long startClock = SystemClock.elapsedRealtime();
        int appUid = Binder.getCallingUid();
        DmsdpLog.logDebug(TAG, "unRegisterService: " + appUid);
        if (registry == null) {
            DmsdpLog.logError(TAG, "unRegisterService parameter null ");
            return;
        }
        // Runs before the registration is removed, because clearParameters looks up the
        // registration for its report.
        clearParameters(appUid, startTimestamp, startClock);
        ConcurrentHashMap<Integer, ServiceRegistration> packageList = registry.packageList;
        if (packageList == null) {
            HwLog.e("DMSDP_HmsParameters", "removePackageInfo packageList is null:" + appUid);
            return;
        }
        if (packageList.get(appUid) == null) {
            HwLog.d("DMSDP_HmsParameters", "removePackageInfo: appUid not exist");
            return;
        }
        packageList.remove(appUid);
    }

    public final synchronized void unregisterAll() throws RemoteException {
        final long startTimestamp = System.currentTimeMillis();
        final long startClock = SystemClock.elapsedRealtime();
        if (registry == null) {
            DmsdpLog.logError(TAG, "unRegisterAllService parameter null ");
            return;
        }
        ConcurrentHashMap<Integer, ServiceRegistration> packageList = registry.packageList;
        if (packageList == null) {
            DmsdpLog.logError(TAG, "unRegisterAllService packageInfoList null ");
            CallerInfo callerInfo = new CallerInfo(null, registry.context);
            ServiceNotifier.getInstance().reportForData(callerInfo, "unRegisterService", startTimestamp,
                    startClock, 0);
            return;
        }

        // Each registered uid gets its own unregister report before the whole list is cleared.
        for (int appUid : packageList.keySet()) {
            DmsdpLog.logDebug(TAG, "unRegisterAllService appUid:" + appUid);
            clearParameters(appUid, startTimestamp, startClock);
        }
        ConcurrentHashMap<Integer, ServiceRegistration> currentList = registry.packageList;
        if (currentList == null) {
            HwLog.e("DMSDP_HmsParameters", "removeAllPackageInfo packageList is null:");
        } else {
            HwLog.d("DMSDP_HmsParameters", "removeAllPackageInfo clear:");
            currentList.clear();
        }
        DmsdpLog.logDebug(TAG, "unRegisterAllService end ");
    }

    /**
     * Called from init, so a second init replaces both maps and drops every stored callback and
     * listener.
     */
    @Override
    protected final void initialize() {
        callbackMap = new ConcurrentHashMap<>(64);
        listenerMap = new ConcurrentHashMap<>(64);
    }

    @Override
    protected final void onAppBound(int ruid, int errorCode) {
        // On success the permission is requested asynchronously; its result arrives through
        // onPermissionResult and then onCallbackReceived.
        if (errorCode == 0) {
            kitAssistant.kitManager.agent.requestPermissionAsync(ruid, permission);
        } else {
            // A failed bind, 804 from onAppBindFinish, goes straight to the client, and its
            // callback is dropped.
            callbackToClient(ruid, errorCode);
            removeCallback(ruid);
        }
    }

    @Override
    protected final void onCallbackReceived(int ruid, int errorCode) {
        // The client's callback gets the code before the listener does, and both get the same
        // code.
        callbackToClient(ruid, errorCode);
        synchronized (lock) {
            if (listenerMap != null && callbackMap != null) {
                IDeviceCallback callback = callbackMap.get(ruid);
                if (callback == null) {
                    DmsdpLog.logError(TAG, "callbackToAppListener callback is null: " + ruid + "=>"
                            + errorCode);
                } else {
                    ResultListener listener = listenerMap.get(ruid);
                    if (listener == null) {
                        DmsdpLog.logError(TAG, "callbackToAppListener listener is null: " + ruid + "=>"
                                + errorCode);
                    } else {
                        listener.onResult(callback, errorCode);
                        DmsdpLog.logDebug(TAG, "callbackToAppListener: " + ruid + "=>" + errorCode);
                    }
                }
            } else {
                DmsdpLog.logError(TAG, "callbackToAppListener map is null: " + ruid + "=>"
                        + errorCode);
            }
        }
        // Both entries are dropped after delivery, so a later result for this uid reaches no one
        // until it registers again.
        removeCallback(ruid);
        removeListener(ruid);
    }

    @Override
    protected final void notifyAllClients() {
        // Each stored callback gets 801, and a RemoteException from one client does not stop the
        // others.
        synchronized (lock) {
            if (callbackMap == null) {
                DmsdpLog.logError(TAG, "callbackToAllClient callbackMap is null:" + 801);
            } else if (callbackMap == null) {
                DmsdpLog.logError("DMSDP_CommonUtil", "callbackToAllClient callbackMap is null");
            } else {
                for (IDeviceCallback callback : callbackMap.values()) {
                    if (callback == null) {
                        DmsdpLog.logError("DMSDP_CommonUtil", "callbackToAllClient callback is null");
                        continue;
                    }

                    try {
                        callback.checkPermissionOnCallback(801);
                    } catch (RemoteException e) {
                        DmsdpLog.logError("DMSDP_CommonUtil", "callbackToAllClient for uid remoteException");
                    }
                }
            }
        }
        synchronized (lock) {
            if (callbackMap == null) {
                DmsdpLog.logError(TAG, "removeAllCallback callbackMap is null:");
            } else {
                // Every callback is cleared once notified; listeners are not called on this path.
                callbackMap.clear();
            }
        }
    }

    /**
     * Reports an unregister with code 0 for the uid, using its registration if one exists or null
     * otherwise, then drops its callback and listener.
     */
    private synchronized void clearParameters(int appUid, long startTimestamp,
                                              long startClock) {
        DmsdpLog.logDebug(TAG, "clearParametersInfo: " + appUid);
        ServiceRegistration packageInfo = registry.getPackageInfo(appUid);
        CallerInfo callerInfo = new CallerInfo(packageInfo, registry.context);
        ServiceNotifier.getInstance().reportForData(callerInfo, "unRegisterService", startTimestamp,
                startClock, 0);
        removeCallback(appUid);
        removeListener(appUid);
    }

    /**
     * A later register from the same uid replaces the earlier callback. remoteCb must not be null,
     * since ConcurrentHashMap rejects null values.
     */
    private void addCallback(int appUid, IDeviceCallback remoteCb) {
        synchronized (lock) {
            if (callbackMap == null) {
                DmsdpLog.logError(TAG, "addCallback callbackMap is null:" + appUid);
                return;
            }

            if (callbackMap.get(appUid) != null) {
                callbackMap.replace(appUid, remoteCb);
                DmsdpLog.logDebug(TAG, "addCallback: callback has exist");
                return;
            }
            callbackMap.put(appUid, remoteCb);
        }
    }

    /**
     * Does nothing when no callback is stored for the uid.
     */
    private void removeCallback(int appUid) {
        synchronized (lock) {
            if (callbackMap == null) {
                DmsdpLog.logError(TAG, "removeCallback callbackMap is null:" + appUid);
                return;
            }

            if (callbackMap.get(appUid) == null) {
                DmsdpLog.logDebug(TAG, "removeCallback: callback not exist");
                return;
            }
            callbackMap.remove(appUid);
        }
    }

    /**
     * The lock is held during the remote call, so changes to the maps wait until the callback
     * returns.
     */
    private void callbackToClient(int appUid, int errorCode) {
        synchronized (lock) {
            AppIdUtil.notifyCallback(errorCode, callbackMap, appUid);
            DmsdpLog.logDebug(TAG, "callbackToClient: " + appUid + "=>" + errorCode);
        }
    }

    /**
     * Follows the same rules as addCallback: the latest listener wins, and null is rejected by
     * ConcurrentHashMap.
     */
    private void addAppBindHmsListener(int appUid, ResultListener listener) {
        synchronized (lock) {
            if (listenerMap == null) {
                DmsdpLog.logError(TAG, "addAppBindHmsListener listenerMap is null:" + appUid);
                return;
            }

            if (listenerMap.get(appUid) != null) {
                listenerMap.replace(appUid, listener);
                DmsdpLog.logDebug(TAG, "addCallback: callback has exist");
                return;
            }
            listenerMap.put(appUid, listener);
        }
    }

    /**
     * Does nothing when no listener is stored for the uid.
     */
    private void removeListener(int appUid) {
        synchronized (lock) {
            if (listenerMap == null) {
                DmsdpLog.logError(TAG, "removeAppBindHmsListener listenerMap is null:" + appUid);
                return;
            }

            if (listenerMap.get(appUid) == null) {
                DmsdpLog.logDebug(TAG, "removeAppBindHmsListener: callback not exist");
                return;
            }
            listenerMap.remove(appUid);
        }
    }
}
