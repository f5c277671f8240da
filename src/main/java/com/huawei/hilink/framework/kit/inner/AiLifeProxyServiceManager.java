/*
 * Binds to a remote core AIDL service and reports the outcome to callers through ResultCallback.
 * connect binds either to the framework package or to the app's own package, or to both in turn,
 * as bits of flag allow. The single shared connection then fetches the server version, may wait
 * for a permission update, and flushes the pending callback set with a result chosen by comparing
 * that version with client version 39. release and unbind tell the service the client is leaving,
 * drop the binder and record the unbind time, so the next connect waits out one second. A binding
 * that dies is retried on a handler thread with a growing delay.
 */
package com.huawei.hilink.framework.kit.inner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.hilink.framework.aidl.IAiLifeCoreService;
import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.ActionInfo;
import com.huawei.hilink.framework.kit.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class AiLifeProxyServiceManager {
    public static AiLifeProxyServiceManager instance = new AiLifeProxyServiceManager();

    /**
     * Elapsed-realtime milliseconds of the last successful unbindService call, shared by all
     * instances; 0 until the first unbind.
     */
    public static long lastUnbindTime = 0;

    /**
     * Non-null only while connected; connect uses it to choose between answering at once and
     * starting a new bind.
     */
    public volatile IAiLifeCoreService coreService;

    public Context context;

    /**
     * Bit 1 allows binding to the framework package and bit 2 allows binding to the app's own
     * package; the whole value is also sent as the intent extra "flag" and inside the client info.
     */
    public int flag = 1907;

    public AiLifeServiceConnection serviceConnection = new AiLifeServiceConnection();

    /**
     * Callbacks waiting for the bind outcome; each one is answered once and then removed by
     * notifyResult or notifyAllCallbacks, and being a set, a callback added twice is answered
     * once.
     */
    public Set<ResultCallback<Object>> callbacks = new HashSet<>();

    /**
     * Version returned by getCount; it is -1 while unknown, and 0 is treated as the client having
     * no permission.
     */
    public int serverVersion = -1;

    /**
     * Raised just before bindService and lowered by release or a refused bind; onServiceConnected
     * drops any connection that arrives while it is false.
     */
    public boolean bindRequested = false;

    /**
     * Delay in milliseconds for the next rebind after a binding dies; reset to 0 on a good
     * connection.
     */
    public long retryDelay = 0;

    public ICommCallback commCallback = new ICommCallback.Stub() {

            @Override
            public final void onCommMessage(String cmd, int errCode, String errInfo, String data) {
            }
        };

    /**
     * Posts delayed rebinds on the "AiLifeProxy" thread started by the constructor.
     */
    public Handler handler;

    /**
     * One instance serves every bind, so a single onServiceConnected answers all callbacks pending
     * at that moment.
     */
    public class AiLifeServiceConnection implements ServiceConnection {

        public final AiLifeProxyServiceManager owner = AiLifeProxyServiceManager.this;

        /**
         * Callback of the most recent connect that started a bind.
         */
        public ResultCallback<Object> callback;

        private AiLifeServiceConnection() {
        }

        @Override
        public void onBindingDied(ComponentName componentName) {
            // Clears the binder and unbinds before the retry is scheduled, so the retry starts
            // from a clean state.
            AiLifeProxyServiceManager.this.unbind();
            // Rebind after the current delay, then back off: 100 ms first, doubling up to 10 s.
            AiLifeProxyServiceManager.this.handler.postDelayed(new ServiceConnectRunnable(this), AiLifeProxyServiceManager.this.retryDelay);
            // Trace: the first death posts with delay 0 and sets 100, later deaths post 100, 200,
            // 400 and so on, and after 6400 doubling gives 12800, which is clamped to 10000.
            if (AiLifeProxyServiceManager.this.retryDelay < 100) {
                AiLifeProxyServiceManager.this.retryDelay = 100;
            } else {
                AiLifeProxyServiceManager.this.retryDelay *= 2;
                if (AiLifeProxyServiceManager.this.retryDelay >= 10000) {
                    AiLifeProxyServiceManager.this.retryDelay = 10000;
                }
            }
        }

        @Override
        public void onNullBinding(ComponentName componentName) {
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // A null component or binder fails all pending callbacks with -1 and leaves the
            // backoff delay as it is.
            if (componentName == null || binder == null) {
                notifyResult(-1, "componentName or service is null", "");
                return;
            }
            // A good connection resets the backoff, so the next death retries without delay.
            AiLifeProxyServiceManager.this.retryDelay = 0;
            AiLifeProxyServiceManager.this.coreService = IAiLifeCoreService.Stub.asInterface(binder);
            if (AiLifeProxyServiceManager.this.coreService == null) {
                notifyResult(-1, "invalid service", "");
                return;
            }
            // A connection that arrives after release is unbound at once, and the pending
            // callbacks are not answered.
            if (!AiLifeProxyServiceManager.this.bindRequested) {
                AiLifeProxyServiceManager.this.release();
                return;
            }
            AiLifeProxyServiceManager.this.serverVersion = -1;
            try {
                // If this call throws, the version stays -1 and every pending callback gets code
                // 2.
                AiLifeProxyServiceManager.this.serverVersion = AiLifeProxyServiceManager.this.coreService.getCount();
            } catch (RemoteException e) {
                notifyResult(2, "service need upgrade", "");
                return;
            }
            // Version 0 means the client has no permission: the binding is dropped and every
            // pending callback gets -2.
            if (AiLifeProxyServiceManager.this.serverVersion == 0) {
                AiLifeProxyServiceManager.this.release();
                notifyResult(-2, "client no permission", "");
                return;
            }
            // Announces the client with action 0; sendClientInfo does nothing below server version
            // 7.
            AiLifeProxyServiceManager.this.sendClientInfo(0);
            // When a permission check applies, the result waits for the update reply: a nonzero
            // code goes as is to every pending callback, and zero gives each one the version-based
            // result. Otherwise the version-based result is sent right away.
            if (componentName != null && shouldCheckPermission(AiLifeProxyServiceManager.this, AiLifeProxyServiceManager.this.context)) {
                IAiLifeCoreService service = AiLifeProxyServiceManager.this.coreService;
                if (service == null) {
                    return;
                }
                try {
                    service.update(new ICommCallback.Stub() {

                        @Override
                        public final void onCommMessage(String cmd, int errCode, String errInfo, String data) {
                            if (errCode != 0) {
                                AiLifeServiceConnection.this.notifyResult(errCode, errInfo, data);
                                return;
                            }
                            AiLifeProxyServiceManager.this.notifyAllCallbacks();
                        }
                    });
                    return;
                } catch (RemoteException e) {
                    notifyResult(2, "service need upgrade", "");
                    return;
                }
            }
            AiLifeProxyServiceManager.this.notifyAllCallbacks();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The local broadcast is sent only when release actually unbound a live binder, which
            // needs a context and a non-null coreService.
            if (AiLifeProxyServiceManager.this.release() && !TextUtils.isEmpty("com.huawei.ailife.broadcast.remoteServiceException") && AiLifeProxyServiceManager.this.context != null) {
                Intent intent = new Intent();
                intent.setAction("com.huawei.ailife.broadcast.remoteServiceException");
                LocalBroadcastManager.getInstance(AiLifeProxyServiceManager.this.context).sendBroadcast(intent);
            }
        }

        // Hands the result to every pending callback once and clears the pending set.
        private void notifyResult(int errCode, String errInfo, String data) {
            // Iterating a copy taken before clearing means a callback that changes callbacks
            // inside onResult does not disturb this loop.
            if (AiLifeProxyServiceManager.this.callbacks != null && AiLifeProxyServiceManager.this.callbacks.size() > 0) {
                ArrayList<ResultCallback<Object>> snapshot = new ArrayList<>();
                snapshot.addAll(AiLifeProxyServiceManager.this.callbacks);
                AiLifeProxyServiceManager.this.callbacks.clear();
                for (ResultCallback<Object> resultCallback : snapshot) {
                    if (resultCallback != null) {
                        resultCallback.onResult(errCode, errInfo, data);
                    }
                }
            }
        }

        public final void setCallback(ResultCallback<Object> resultCallback) {
            this.callback = resultCallback;
        }

        public ResultCallback<Object> getCallback() {
            return this.callback;
        }
    }

    public static AiLifeProxyServiceManager getInstance() {
        return instance;
    }

    /**
     * Compares serverVersion with client version 39: equal gives 0, greater gives 1 and smaller
     * gives 2. For example, server 40 gives 1, and an unknown version of -1 gives 2.
     */
    private void notifyBindResult(ResultCallback<Object> resultCallback) {
        if (resultCallback == null) {
            return;
        }
        int version = this.serverVersion;
        if (version == 39) {
            resultCallback.onResult(0, "bind service success", "");
            return;
        }
        if (version > 39) {
            resultCallback.onResult(1, "client need upgrade", "");
        } else {
            resultCallback.onResult(2, "service need upgrade", "");
        }
    }

    /**
     * Each instance starts its own HandlerThread, whose looper backs handler.
     */
    public AiLifeProxyServiceManager() {
        HandlerThread handlerThread = new HandlerThread("AiLifeProxy");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    /**
     * The action is 0 after connecting, 1 before unbinding and 2 when connect changes the flag. A
     * RemoteException is swallowed, so the caller goes on as if the info was sent.
     */
    private void sendClientInfo(int action) {
        IAiLifeCoreService service = this.coreService;
        if (service == null) {
            return;
        }
        if (!isServerVersionAtLeast(7)) {
            return;
        }
        try {
            service.lookup(buildClientInfo(action), this.commCallback);
        } catch (RemoteException e) {
        }
    }

    // Older services only expect the process name; newer ones get the client info as JSON.
    private String buildClientInfo(int action) {
        Context ctx = this.context;
        if (ctx == null) {
            return "";
        }
        if (this.serverVersion < 8) {
            return AppUtils.getProcessName(ctx);
        }
        // Example: with server version 8, flag 3 and action 2, the service receives the fastjson
        // text of an ActionInfo holding version 39, flag 3 and action 2.
        ActionInfo actionInfo = new ActionInfo();
        actionInfo.version = 39;
        actionInfo.flag = this.flag;
        actionInfo.action = action;
        return com.alibaba.fastjson.JSON.toJSONString(actionInfo);
    }

    private boolean isServerVersionAtLeast(int minVersion) {
        // With the version still -1, every check with a positive minimum fails.
        if (minVersion <= this.serverVersion) {
            return true;
        }
        return false;
    }

    // Clients other than the smart home app verify their permission once the service supports it.
    public static boolean shouldCheckPermission(AiLifeProxyServiceManager manager, Context context) {
        if (context == null) {
            return false;
        }
        if (TextUtils.equals("com.huawei.smarthome", context.getPackageName())) {
            return false;
        }
        // Below server version 8 no check is made, so callbacks are answered without the update
        // round trip.
        if (!manager.isServerVersionAtLeast(8)) {
            return false;
        }
        return true;
    }

    /**
     * True only when every bit of mask is set in flags; e.g. hasFlag(3, 2) is true and
     * hasFlag(1, 2) is false.
     */
    private static boolean hasFlag(int flags, int mask) {
        return (flags & mask) == mask;
    }

    /**
     * Returns silently, without any callback, when context or resultCallback is null. When already
     * connected, it only resends the client info with action 2 if the flag changed, then answers
     * from the known version without binding.
     */
    public final void connect(Context context, int flag, ResultCallback<Object> resultCallback) {
        if (context == null || resultCallback == null) {
            return;
        }
        if (this.coreService != null) {
            if (flag != this.flag) {
                this.flag = flag;
                sendClientInfo(2);
            }
            notifyBindResult(resultCallback);
            return;
        }
        this.context = context;
        this.flag = flag;
        // Wait until at least one second has passed since the last unbind.
        long sinceLastUnbind = SystemClock.elapsedRealtime() - lastUnbindTime;
        StringBuilder sb = new StringBuilder("destroyedTime: ");
        sb.append(sinceLastUnbind);
        // Example: an unbind 300 ms ago makes this thread sleep 700 ms, while an unbind 2000 ms
        // ago causes no wait.
        if (sinceLastUnbind >= 0 && sinceLastUnbind < 1000) {
            SystemClock.sleep(1000 - sinceLastUnbind);
        }
        // The callback is registered before binding so onServiceConnected can answer it; if no
        // bind starts, it is removed again and told -1.
        this.callbacks.add(resultCallback);
        this.serviceConnection.setCallback(resultCallback);
        // Example: flag 3 tries the framework package if it is installed and then the own package,
        // flag 2 tries only the own package, and flag 1 without the framework installed fails with
        // -1.
        if (hasFlag(flag, 1)) {
            if (AppUtils.isPackageInstalled(context, "com.huawei.hilink.framework") && bindToPackage("com.huawei.hilink.framework")) {
                return;
            }
        }
        if (hasFlag(flag, 2) && bindToPackage(context.getPackageName())) {
            return;
        }
        this.callbacks.remove(resultCallback);
        resultCallback.onResult(-1, "local and remote service both invalid", "");
    }

    /**
     * Targets the service class inside the given package and passes flag and client version 39 as
     * extras. It returns false for a missing context, an empty name, a refused bind or a
     * SecurityException.
     */
    private boolean bindToPackage(String packageName) {
        if (this.context != null && !TextUtils.isEmpty(packageName)) {
            try {
                Intent intent = new Intent();
                intent.setClassName(packageName, "com.huawei.hilink.framework.aidl.AiLifeCoreService");
                intent.putExtra("flag", this.flag);
                intent.putExtra("clientVersion", 39);
                this.bindRequested = true;
                boolean isBound = this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                this.bindRequested = isBound;
                return isBound;
            } catch (SecurityException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Every pending callback gets the version-based result once, and the set is cleared before any
     * callback runs.
     */
    private void notifyAllCallbacks() {
        Set<ResultCallback<Object>> pending = this.callbacks;
        if (pending != null && pending.size() > 0) {
            ArrayList<ResultCallback<Object>> snapshot = new ArrayList<>();
            snapshot.addAll(this.callbacks);
            this.callbacks.clear();
            for (ResultCallback<Object> resultCallback : snapshot) {
                notifyBindResult(resultCallback);
            }
        }
    }

    /**
     * The leaving notice (action 1) must be sent before coreService is cleared, because
     * sendClientInfo returns early on null. lastUnbindTime changes only when unbindService
     * succeeds, and IllegalArgumentException from a connection that is not bound is ignored.
     */
    private void unbind() {
        if (this.context == null) {
            return;
        }
        sendClientInfo(1);
        this.coreService = null;
        try {
            this.context.unbindService(this.serviceConnection);
            lastUnbindTime = SystemClock.elapsedRealtime();
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * bindRequested is lowered first so a connection still in flight is dropped. Returns true only
     * when a live binder was unbound.
     */
    public final boolean release() {
        this.bindRequested = false;
        if (this.context == null) {
            return false;
        }
        if (this.coreService == null) {
            return false;
        }
        unbind();
        return true;
    }
}
