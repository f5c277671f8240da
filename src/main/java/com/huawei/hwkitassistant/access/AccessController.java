/*
 * Tracks access state for bound apps and reports it through two optional listeners. addApp
 * registers an AppInfo and empty listener lists, then starts a permission query through
 * AccessAgent and a signature check here. Each answer sets one notify flag, and the app-bind
 * listener fires once both flags are set. checkPermission and requestPermissionAsync reuse a
 * stored code-0 permission result or trigger a new query, and all of this shares one AppInfoStore
 * with the agent.
 */
package com.huawei.hwkitassistant.access;

import android.os.Looper;
import android.util.Log;

import com.huawei.hmskit.kitsupport.api.client.FunctionPanel;
import com.huawei.hwkitassistant.KitAssistant;
import com.huawei.hwkitassistant.util.common.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Access Controller
 *
 */
public final class AccessController implements AccessService {

    /**
     * Serialises the two bind listeners, so each flag update and its readiness check happen
     * together.
     */
    private static final Object LOCK = new Object();

    private AccessAgent agent;

    private AppInfoStore appInfoStore = new AppInfoStore();

    private KitAssistant.PermissionRequestListener permissionRequestListener;

    private KitAssistant.AppBindListener appBindListener;

    /**
     * Access Controller Constructor
     *
     * @param appId    app id
     * @param looper   looper
     * @param client   Async Send Manager
     */
    public AccessController(String appId, Looper looper, FunctionPanel client) {
        // The agent gets the same store, so its callbacks fill in the state read here.
        agent = new AccessAgent(looper, client, appInfoStore, appId);
    }

    /**
     * Set App Bind Listener
     *
     * @param appBindListener AppBindListener
     */
    @Override
    public void setAppBindListener(KitAssistant.AppBindListener appBindListener) {
        this.appBindListener = appBindListener;
        if (appBindListener == null) {
            Logger.warn("AccessController", "appBindListener is null !");
        }
    }

    /**
     * Set Permission Request Listener
     *
     * @param permissionRequestListener  PermissionRequestListener
     */
    @Override
    public void setPermissionRequestListener(KitAssistant.PermissionRequestListener permissionRequestListener) {
        this.permissionRequestListener = permissionRequestListener;
    }

    @Override
    public void addApp(final String appId, final int appUid) {
        Log.i("AccessController", "DO add appInfo begin : appId:" + appId + "appUid:" + appUid);
        Logger.debug("AccessAppData", "addApp: appUid ", appUid);
        // Replacing the AppInfo resets the codes and notify flags when a uid is added again.
        synchronized (AppInfoStore.LOCK) {
            AppInfo info = new AppInfo(appId);
            appInfoStore.appInfos.put(appUid, info);
        }

        // Fresh empty lists let queries start for this uid and drop any listeners still waiting on
        // an earlier query. Without these lists, both requests below would answer at once.
        agent.permissionListeners.put(appUid, new CopyOnWriteArrayList<AccessController.ResultListener>());
        agent.signatureListeners.put(appUid, new CopyOnWriteArrayList<AccessController.ResultListener>());

        final int uid = appUid;
        AccessController.ResultListener permissionListener = new AccessController.ResultListener() {
            @Override
            public void onResult() {
                // Flags are OR'd and never cleared, so with one call from each listener only the
                // later call sees both set. For example, if permission arrives first its check is
                // false, then the signature call's check is true and it reports. With an empty app
                // id the permission call comes at once, inside addApp.
                synchronized (LOCK) {
                    appInfoStore.setNotifyFlags(uid, true, false);
                    if (appInfoStore.canNotifyInit(uid)) {
                        Logger.debug("AccessController", "onPermissionResult Notify begin ", uid);
                        notifyAppBind(uid);
                    }
                }
            }
        };
        AccessController.ResultListener signatureListener = new AccessController.ResultListener() {
            @Override
            public void onResult() {
                synchronized (LOCK) {
                    appInfoStore.setNotifyFlags(uid, false, true);
                    if (appInfoStore.canNotifyInit(uid)) {
                        Logger.debug("AccessController", "onSignatureResult Notify begin ", uid);
                        notifyAppBind(uid);
                    }
                }
            }
        };

        // start to request permission list
        agent.requestPermissionList(appUid, permissionListener);

        // start to request signature
        signature(appUid, signatureListener);
    }


    @Override
    public void clearAccessCache() {
        Log.i("AccessController", "do clearAccessCache");
        // After clearing, queries for any uid answer at once, and listeners of in-flight queries
        // are dropped, because their responses find neither an AppInfo nor a list.
        agent.permissionListeners.clear();
        agent.signatureListeners.clear();

        synchronized (AppInfoStore.LOCK) {
            Logger.info("AccessAppData", "clear all bindInfo");
            appInfoStore.appInfos.clear();
        }
    }

    @Override
    public boolean checkPermission(int appUid, String appId) {
        // Only a stored code-0 result is trusted. Otherwise a background query starts, or one
        // already in flight is joined, and the answer is false for now; e.g. a newly added app
        // still at code 800 reads false until the response lands.
        boolean isPermissionResultValid = appInfoStore.isPermissionResultValid(appUid);
        if (isPermissionResultValid) {
            return appInfoStore.checkPermission(appUid, appId);
        }
        // if no result, ask for it
        agent.requestPermissionList(appUid, null);

        return false;
    }

    @Override
    public void requestPermissionAsync(final int appUid, final String appId) {
        agent.requestPermissionList(appUid, new ResultListener() {
            @Override
            public void onResult() {
                // notify
                if (permissionRequestListener != null) {
                    // The listener field is read when the result arrives. The report carries the
                    // stored code, which may still be the initial 800 after a timeout.
                    permissionRequestListener.onPermissionResult(appUid,
                            appInfoStore.getPermissionResultCode(appUid),
                            appInfoStore.checkPermission(appUid, appId), appId);
                } else {
                    Logger.debug("AccessController", "No listener to notify onAsyncPermissionRequest");
                }
            }
        });
    }


    private void notifyAppBind(int appUid) {
        if (appBindListener != null) {
            // A non-zero signature code wins; otherwise the permission code is reported. For
            // example, signature 0 with permission 800 gives 800, and signature 803 gives 803
            // whatever the permission code is.
            int errorCode = appInfoStore.getSignatureResultCode(appUid)
                    == 0 ? appInfoStore.getPermissionResultCode(appUid) :
                    appInfoStore.getSignatureResultCode(appUid);
            appBindListener.onAppBindResult(appUid, errorCode);
        } else {
            Logger.debug("AccessController", "No listener to notify onAppBind");
        }
    }

    /**
     * Signature
     *
     * @param appUid   appUid
     * @param listener listener
     */
    private void signature(int appUid, AccessController.ResultListener listener) {
        CopyOnWriteArrayList<AccessController.ResultListener> listeners =
                agent.signatureListeners.get(appUid);
        // 上次的旧结果是否有效，允许使用
        Logger.debug("AccessAppData", "isSignatureResultValid: appUid ", appUid);
        // A missing AppInfo, as after a clear, counts as no valid signature result.
        AppInfo info = appInfoStore.appInfos.get(appUid);
        boolean isValid;
        if (info == null) {
            Logger.warn("AccessAppData", "isSignatureResultValid: appUid ", appUid, " Err, No appInfo");
            isValid = false;
        } else {
            isValid = info.signatureResultCode == 0;
        }
        // A stored code 0 is reused, and a uid without a list (never added, or cleared) answers at
        // once.
        if (isValid || listeners == null) {
            listener.onResult();
            return;
        }
        // The first requester schedules SignatureNotifyTask as the timeout before sending;
        // SignatureCallback later cancels that timeout and drains the list. Unlike the permission
        // path, an empty app id does not block this check.
        if (listeners.isEmpty()) {
            listeners.add(listener);
            agent.signatureHandler.schedule(appUid, new SignatureNotifyTask(agent, appUid));
            agent.client.requestById(appUid, new SignatureCallback(agent));
            Logger.info("AccessAgent", "pullSignature appUid ", appUid);
        } else {
            // A check is already in flight, so the listener waits for its result.
            listeners.add(listener);
        }
    }

    /**
     * 结果异步回调
     *
     */
    public interface ResultListener {
        /**
         * 异步回调
         */
        void onResult();
    }

}
