/*
 * Runs the permission-list query for an app uid and hands the result to one-shot listeners. The
 * first listener to join a uid's empty list schedules a timeout and sends the request, and later
 * listeners join that list. The list is then drained by one of two paths: the response callback,
 * after it writes the list and result code into the shared AppInfoStore, or the timeout task.
 * AccessController.addApp must create the uid's lists before any query can start.
 */
package com.huawei.hwkitassistant.access;

import android.os.Looper;
import android.text.TextUtils;

import com.huawei.hmskit.kit.api.KitGetPermissionListResponse;
import com.huawei.hmskit.kit.api.KitResponse;
import com.huawei.hmskit.kitsupport.api.client.FunctionPanel;
import com.huawei.hmskit.kitsupport.api.client.ResultCallback;
import com.huawei.hwkitassistant.util.TimeoutHandler;
import com.huawei.hwkitassistant.util.common.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Access Agent
 *
 */
public final class AccessAgent {
    private static final String TAG = "AccessAgent";

    /**
     * The caller's own id, sent first in each permission query; the target app's id comes from
     * appInfoStore.
     */
    private String appId;

    /**
     * 通讯管理，分发获取权限的结果
     */
    FunctionPanel client;

    /**
     * 权限回调Map
     */
    Map<Integer, CopyOnWriteArrayList<AccessController.ResultListener>> permissionListeners = new ConcurrentHashMap<>();

    /**
     * 签名回调Map
     */
    Map<Integer, CopyOnWriteArrayList<AccessController.ResultListener>> signatureListeners = new ConcurrentHashMap<>();

    /**
     * 权限查询超时检测
     */
    final TimeoutHandler permissionHandler;

    /**
     * 签名查询超时检测
     */
    final TimeoutHandler signatureHandler;

    AppInfoStore appInfoStore;

    /**
     * AccessAgent Constructor
     *
     * @param looper         looper
     * @param client         Async Send Manager
     * @param appInfoStore   AppInfoStore
     * @param appId          App Id
     */
    public AccessAgent(Looper looper, FunctionPanel client,
                       AppInfoStore appInfoStore, String appId) {
        this.client = client;
        this.appInfoStore = appInfoStore;
        this.appId = appId;

        permissionHandler = new TimeoutHandler(looper);
        signatureHandler = new TimeoutHandler(looper);
    }

    /**
     * A missing list is only logged, so nothing is called; this happens when the uid was never
     * added or the cache was cleared.
     */
    private static void notifyListeners(int appUid,
                                        Map<Integer, CopyOnWriteArrayList<AccessController.ResultListener>> listenerMap) {
        CopyOnWriteArrayList<AccessController.ResultListener> listeners = listenerMap.get(appUid);
        if (listeners == null) {
            Logger.info(TAG, "notifyResult appUid Error, appUid ", appUid);
            return;
        }
        // The copy-on-write iterator walks a snapshot, so removing each listener before calling it
        // is safe and makes every listener one-shot. A listener added during a callback is not
        // called in this pass. The emptied list is what lets the next request start a fresh query.
        Iterator<AccessController.ResultListener> iterator = listeners.iterator();
        Logger.debug(TAG, "notifyResult appUid begin, listeners exist ", iterator.hasNext());
        while (iterator.hasNext()) {
            AccessController.ResultListener listener = iterator.next();
            listeners.remove(listener);
            listener.onResult();
        }
    }

    /**
     * Notify Permission Listener
     *
     * @param appUid appUid
     */
    void notifyPermissionListeners(int appUid) {
        notifyListeners(appUid, permissionListeners);
    }

    /**
     * Notify Signature Listener
     *
     * @param appUid appUid
     */
    void notifySignatureListeners(int appUid) {
        notifyListeners(appUid, signatureListeners);
    }

    /**
     * Request Permission List
     *
     * @param appUid   appUid
     * @param listener listener
     */
    public final void requestPermissionList(int appUid, AccessController.ResultListener listener) {
        // A query needs a listener list for the uid and a non-empty target app id, and an unknown
        // uid has neither.
        boolean canPull = true;
        final int uid = appUid;
        CopyOnWriteArrayList<AccessController.ResultListener> listeners = permissionListeners.get(uid);
        if (!(listeners != null && !TextUtils.isEmpty(appInfoStore.getAppId(uid)))) {
            canPull = false;
        }
        // a still valid permission result needs no new query
        boolean isValid = appInfoStore.isPermissionResultValid(uid);
        // If nothing can be queried, or a code-0 result is already stored, answer at once. An
        // empty app id always lands here, since AppInfo starts it at code 0.
        if (!canPull || isValid) {
            if (listener != null) {
                listener.onResult();
            }
            return;
        } else if (!listeners.isEmpty()) {
            if (listener != null) {
                listeners.add(listener);
            } else {
                Logger.debug(TAG, "listeners is null, appUid ", uid);
            }
            return;
        } else {
            if (listener != null) {
                listeners.add(listener);
            }

            // 注册超时回调
            permissionHandler.schedule(uid, new Runnable() {
                @Override
                public void run() {
                    // This is the timeout path. It drains the listeners without touching AppInfo,
                    // so they read the stored codes, e.g. the initial 800 for a newly added app.
                    notifyPermissionListeners(uid);
                }
            });
            // The timeout is already scheduled when the request goes out, so the callback's cancel
            // can find it.
            client.requestWithParams(appId, uid, appInfoStore.getAppId(uid), new ResultCallback() {
                @Override
                public void onResult(int resultCode, String errorInfo, KitResponse entity) {
                    int appUid;
                    AccessAgent agent = AccessAgent.this;
                    AppInfoStore store = agent.appInfoStore;
                    List<String> permissionList;

                    // Returning here skips notification and leaves the listeners to the timeout
                    // task.
                    if (!(entity instanceof KitGetPermissionListResponse)) {
                        Logger.warn(TAG, "onPermissionsCallback get unexpected entity type");
                        return;
                    }

                    KitGetPermissionListResponse resp  = (KitGetPermissionListResponse) entity;
                    // The uid is taken from the response, not the captured uid, and it drives both
                    // the store update and the notification.
                    appUid = resp.appUid;
                    Logger.info(TAG, "onPermissionsCallback result ", resultCode, " appUid " , appUid);
                    permissionList = resp.permissionList;
                    if (store.appInfos.get(appUid) == null) {
                        Logger.warn("AccessAppData", "setPermissionList: appUid ", appUid, " Err, No appInfo");
                    } else {
                        if (permissionList != null) {
                            Logger.info("AccessAppData", "setPermissionList, appUid ", appUid,
                                    ", PermissionList: ", permissionList.toString());
                        }
                        AppInfo info = store.appInfos.get(appUid);
                        // Only code 0 replaces the list, so code 0 with [a, b] leaves exactly [a,
                        // b]. A failing code keeps the old list but stores the code, so
                        // isPermissionResultValid turns false and the next request queries again.
                        if (resultCode == 0) {
                            info.permissionList.clear();
                            if (permissionList != null) {
                                info.permissionList.addAll(permissionList);
                            }
                        }
                        info.permissionResultCode = resultCode;
                    }
                    // notify listener
                    if (agent.permissionHandler.cancel(appUid)) {
                        agent.notifyPermissionListeners(appUid);
                    }
                }
            });
            Logger.info(TAG, "pullPermissionList appUid ", uid);
        }
    }
}
