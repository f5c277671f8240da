/*
 * Decides whether a calling uid holds a kit permission, binding the kit service and then the app
 * on demand and waiting for their asynchronous results. init builds the KitAssistant, routes its
 * bind and permission callbacks to this object, and creates the PackageRegistry shared with
 * subclasses. hasPermission then goes through checkServiceBound, checkAppBound and finally
 * agent.checkPermission. checkServiceBound starts a connect and waits up to 3 seconds for
 * onInitFinish, and checkAppBound asks the kit to bind the app and waits up to 3 seconds for
 * onAppBindFinish. Subclasses plug in through onAppBound, onCallbackReceived, initialize and
 * notifyAllClients, which are empty here.
 */
package com.huawei.dmsdp.util.security.hms;

import android.content.Context;
import android.os.SystemClock;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.events.ServiceNotifier;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.hwkitassistant.KitAssistant;
import com.huawei.hwkitassistant.manager.KitManager;
import com.huawei.hwkitassistant.util.common.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class HmsPermissionBase
    implements KitAssistant.PermissionRequestListener, KitAssistant.InitListener {
    private static final String TAG = "HmsPermission";

    /**
     * Static, so it is shared by every instance; it guards initWaiter and initInProgress.
     */
    private static final Object lock = new Object();

    protected KitAssistant kitAssistant = null;

    protected PackageRegistry registry = null;

    protected String permission = null;

    private ConcurrentHashMap<Integer, ServiceRegistration> packageInfos = null;

    /**
     * Created by the first thread that waits in checkServiceBound and shared by every thread
     * waiting on the same init; onInitFinish releases it and clears it.
     */
    private Semaphore initWaiter = null;

    /**
     * One semaphore per uid that is waiting in checkAppBound, released by onAppBindFinish for that
     * uid.
     */
    private ConcurrentHashMap<Integer, Semaphore> appBindWaiters = null;

    /**
     * Keeps concurrent callers from starting a second connect while one is already pending.
     */
    private boolean initInProgress = false;

    /**
     * Must run before any other method, since kitAssistant and registry start out null.
     */
    public final void init(Context context, String categoryName, String kitCategory,
                           String kitPermission) {
        DmsdpLog.logDebug(TAG, "initHwKitAssistant: " + categoryName + " kitCategory:" + kitCategory
                + " kitPermission:" + kitPermission);
        kitAssistant = new KitAssistant(context, kitCategory);
        // The agent's bind listener and the manager's resultCallback are the same lambda, so bind
        // results from either path reach onAppBindFinish.
        KitAssistant.AppBindListener appBindListener = (uid, errorCode) -> {
            onAppBindFinish(uid, errorCode);
        };
        KitManager kitManager = kitAssistant.kitManager;
        kitManager.agent.setAppBindListener(appBindListener);
        kitManager.resultCallback = appBindListener;
        kitAssistant.kitManager.agent.setPermissionRequestListener(this);
        this.permission = kitPermission;
        // This map becomes the registry's packageList, so the registry and subclasses read and
        // write the same instance.
        packageInfos = new ConcurrentHashMap<>(64);
        registry = new PackageRegistry(context, packageInfos, kitAssistant);
        appBindWaiters = new ConcurrentHashMap<>(64);
        // Runs last, after kitAssistant, registry and permission are set, so subclass setup can
        // use them.
        initialize();
    }

    /**
     * Clears the agent's access cache, disconnects the kit client and stops the worker thread with
     * quitSafely; it does nothing if init never ran.
     */
    public final void release() {
        DmsdpLog.logDebug(TAG, "releaseHwKitAssistant: ");
        if (kitAssistant != null) {
            Logger.info("KitManager", "onAppUnbind");
            kitAssistant.kitManager.agent.clearAccessCache();
            KitManager kitManager = kitAssistant.kitManager;
            Logger.info("KitManager", "Release");
            kitManager.kitClient.disconnect();
            kitManager.workerThread.quitSafely();
        }
    }

    @Override
    public final void onPermissionResult(int ruid, int requestCode, boolean success,
                                         String permission) {
        final long startTimestamp = System.currentTimeMillis();
        final long startClock = SystemClock.elapsedRealtime();
        CallerInfo callerInfo = new CallerInfo(registry.getPackageInfo(ruid), registry.context);
        // The result counts as a failure when no permission was configured, when the permission
        // returned differs from the configured one, or when the request failed. Failures pass 802
        // to the subclass and the report, and success passes 0.
        if (this.permission == null || !this.permission.equals(permission) || !success) {
            DmsdpLog.logDebug(
                "HmsPermission",
                "onPermissionResult fail: " + ruid + " permission:" + permission + " =>" + success);
            onCallbackReceived(ruid, 802);
            ServiceNotifier.getInstance().reportForData(callerInfo, "init", startTimestamp,
                    startClock, 802);
            return;
        }
        onCallbackReceived(ruid, 0);
        ServiceNotifier.getInstance().reportForData(callerInfo, "init", startTimestamp, startClock,
                0);
        DmsdpLog.logDebug(TAG, "onPermissionResult: " + requestCode + " uid:" + ruid + " permission:" + permission);
    }

    @Override
    public final void onInitFinish(int errorCode) {
        DmsdpLog.logDebug(TAG, "onInitFinish: " + errorCode);
        final long startTimestamp = System.currentTimeMillis();
        final long startClock = SystemClock.elapsedRealtime();
        // On success, every package registered before the connection finished is bound here,
        // because register binds only once the service is up.
        if (errorCode == 0) {
            ConcurrentHashMap<Integer, ServiceRegistration> packageList = registry.packageList;
            if (packageList == null) {
                HwLog.e("DMSDP_HmsParameters", "appsBindHms packageList is null:");
            } else {
                KitAssistant assistant = registry.assistant;
                if (packageList != null && assistant != null) {
                    for (Map.Entry<Integer, ServiceRegistration> entry : packageList.entrySet()) {
                        ServiceRegistration packageInfo = entry.getValue();
                        if (packageInfo == null) {
                            DmsdpLog.logError("DMSDP_CommonUtil", "appsBindHms: packageInfo is null"
                                    + entry.getKey());
                            // A null entry stops the loop, so entries met after it are not bound
                            // in this pass.
                            break;
                        }
                        assistant.onAppBind(packageInfo.appId, entry.getKey());
                        DmsdpLog.logDebug("DMSDP_CommonUtil", "appsBindHms: " + entry.getKey());
                    }
                } else {
                    DmsdpLog.logError("DMSDP_CommonUtil", "appsBindHms para is null");
                }
            }
            // Set even when the package list is null, because the service connection itself
            // succeeded.
            registry.bound = true;
        } else {
            // On failure the subclass is told to fail every waiting client, and the init is
            // reported with 801.
            notifyAllClients();
            registry.bound = false;
            CallerInfo callerInfo = new CallerInfo(null, registry.context);
            ServiceNotifier.getInstance().reportForData(callerInfo, "init", startTimestamp,
                    startClock, 801);
        }
        Semaphore waiter;
        synchronized (lock) {
            initInProgress = false;
            waiter = initWaiter;
            initWaiter = null;
        }
        // Taken and cleared under the lock so the next init gets a fresh waiter. With no waiter
        // present, the result is visible only through registry.bound.
        if (waiter != null) {
            waiter.release();
        }
    }

    /**
     * Each of the two checks can block for up to 3 seconds, so a caller may wait about 6 seconds
     * before the final permission check runs.
     */
    public final boolean hasPermission(int ruid, String permission) {
        DmsdpLog.logDebug(TAG, "hasPermission: " + ruid);
        if (!checkServiceBound()) {
            return false;
        }

        if (!checkAppBound(ruid)) {
            return false;
        }

        return kitAssistant.kitManager.agent.checkPermission(ruid, permission);
    }

    protected void onAppBound(int ruid, int errorCode) {
    }

    protected void onCallbackReceived(int ruid, int errorCode) {
    }

    protected void initialize() {
    }

    protected void notifyAllClients() {
    }

    protected final boolean checkServiceBound() {
        DmsdpLog.logDebug(TAG, "checkServiceBindHmsSuccess");
        // The fast path reads bound without taking the lock.
        boolean result = registry.bound;
        if (!result) {
            Semaphore semaphore;
            synchronized (lock) {
                // The first caller creates the semaphore and starts the connect. Later callers
                // reuse the same semaphore and do not reconnect while initInProgress is set.
                if (initWaiter == null) {
                    initWaiter = new Semaphore(0);
                }
                semaphore = initWaiter;
                if (!initInProgress && !registry.bound) {
                    DmsdpLog.logInfo(TAG, "checkServiceBindHmsSuccess: HmsKitAssistant start init");
                    initInProgress = true;
                    kitAssistant.kitManager.connect(this);
                }
            }
            try {
                if (!semaphore.tryAcquire(3000L, TimeUnit.MILLISECONDS)) {
                    DmsdpLog.logDebug(TAG, "checkServiceBindHmsSuccess: can not get app bind result");
                } else {
                    // The permit is handed back after it is taken, so a single release from
                    // onInitFinish wakes every thread waiting on this semaphore in turn.
                    semaphore.release();
                }
            } catch (InterruptedException e) {
                DmsdpLog.logError(TAG, "interrupt when waiting init finish");
            }
            // Read again after the wait. After a timeout or an interrupt this is whatever
            // onInitFinish has set so far, which may still be false.
            result = registry.bound;
        }
        DmsdpLog.logDebug(TAG, "service bind result is " + result);
        return result;
    }

    private boolean checkAppBound(int ruid) {
        DmsdpLog.logDebug(TAG, "checkAppBindHmsSuccess: " + ruid);
        // An app id recorded earlier means the app is already bound, so no bind request is made.
        boolean result = registry.hasAppId(ruid);
        if (result) {
            return true;
        }
        // Without a bound service no app bind is attempted, and the method returns false.
        result = registry.bound;
        if (result) {
            // Yields 0 when the package has no usable meta-data; the bind request is still sent,
            // as "0".
            int appid = AppIdUtil.getAppIdByUid(ruid);
            DmsdpLog.logDebug(TAG, "onAppBind appid=" + appid + ", appuid=" + ruid);
            kitAssistant.onAppBind(String.valueOf(appid), ruid);
            // computeIfAbsent lets concurrent checks for the same uid share one semaphore.
            Semaphore semaphore = appBindWaiters.computeIfAbsent(ruid, k -> new Semaphore(0));
            try {
                if (!semaphore.tryAcquire(3000L, TimeUnit.MILLISECONDS)) {
                    DmsdpLog.logDebug(TAG, "checkAppBindHmsSuccess: can not get app bind result");
                } else {
                    semaphore.release();
                }
            } catch (InterruptedException e) {
                DmsdpLog.logError(TAG, "interrupt when waiting app bind finish");
            }
            // The two-argument remove deletes the entry only if it still maps to this semaphore.
            appBindWaiters.remove(ruid, semaphore);
            // True only if onAppBindFinish stored a non-zero app id for this uid.
            result = registry.hasAppId(ruid);
        }
        DmsdpLog.logDebug(TAG, "app bind result is " + result);
        return result;
    }

    /**
     * Runs when the kit reports that an app bind has finished, whether or not any thread is
     * waiting in checkAppBound.
     */
    private void onAppBindFinish(int ruid, int errorCode) {
        DmsdpLog.logDebug(TAG, "onAppBindFinish: " + ruid + "=>" + errorCode + " mPermission:"
                + permission);
        final long startTimestamp = System.currentTimeMillis();
        final long startClock = SystemClock.elapsedRealtime();
        CallerInfo callerInfo = new CallerInfo(registry.getPackageInfo(ruid), registry.context);
        if (errorCode == 0) {
            int appId = AppIdUtil.getAppIdByUid(ruid);
            // An app id of 0 is not stored, so hasAppId stays false and checkAppBound fails for
            // that uid even though the bind succeeded.
            if (appId != 0) {
                registry.appIds.put(ruid, appId);
            }
            onAppBound(ruid, errorCode);
        } else {
            // Any non-zero kit error is passed to the subclass as 804.
            onAppBound(ruid, 804);
            ServiceNotifier.getInstance().reportForData(callerInfo, "init", startTimestamp,
                    startClock, 804);
        }

        // Releases only a thread that is waiting in checkAppBound; with no waiter the result is
        // visible only through registry.appIds.
        Semaphore waiter = appBindWaiters.get(ruid);
        if (waiter != null) {
            DmsdpLog.logDebug(TAG, "app bind over release");
            waiter.release();
        }
    }
}
