/*
 * Owns the connection to the kit service through a FunctionPanel client built in the constructor
 * and reacts to that client's connection callbacks. connect reports 0 at once when already
 * connected and otherwise starts connecting. onConnected and onConnectionFailed then report to the
 * stored InitListener, and a report of 0 also triggers loading the version table and an update
 * check. After onConnectionSuspended sets the suspended flag, onAppBind queues binds in
 * pendingBinds and reconnects. The next outcome either replays the queue into the access agent or
 * fails each entry with 800. The agent, the loaders and the receiver all share the worker thread's
 * looper.
 */
package com.huawei.hwkitassistant.manager;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.huawei.hmskit.kitsupport.api.client.ConnectionResolver;
import com.huawei.hmskit.kitsupport.api.client.FunctionPanel;
import com.huawei.hmskit.kitsupport.api.client.KitApiClientImpl;
import com.huawei.hmskit.kitsupport.api.client.KitApiError;
import com.huawei.hmskit.util.Checker;
import com.huawei.hwkitassistant.KitAssistant;
import com.huawei.hwkitassistant.access.AccessController;
import com.huawei.hwkitassistant.access.AccessService;
import com.huawei.hwkitassistant.compatibility.UpdateChecker;
import com.huawei.hwkitassistant.compatibility.Version;
import com.huawei.hwkitassistant.compatibility.VersionLoader;
import com.huawei.hwkitassistant.compatibility.VersionTableLoader;
import com.huawei.hwkitassistant.compatibility.VersionUpdateReceiver;
import com.huawei.hwkitassistant.util.common.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class KitManager implements FunctionPanel.ConnectionCallbacks, FunctionPanel.OnConnectionFailedListener {
    public HandlerThread workerThread;
    public AccessService agent;
    public FunctionPanel kitClient;
    private boolean connecting;
    private Context context;
    private VersionLoader versionController;
    private UpdateChecker updateReceiver;
    private String servicePkgName;
    private KitAssistant.InitListener statusListener;
    /**
     * True between a suspension and the next connect outcome; compareAndSet keeps that outcome
     * from being handled as a first connection.
     */
    private AtomicBoolean suspended;
    /**
     * Maps caller uid to package name; a second bind from the same caller while suspended replaces
     * the earlier package.
     */
    private Map<Integer, String> pendingBinds;
    public KitAssistant.AppBindListener resultCallback;

    public KitManager(Context context, String kitCategory) {
        this.workerThread = new WorkerThread("KitManager");
        this.connecting = false;
        Logger.init();
        // With a null context only logging happens: the worker thread is not started, and no
        // client, agent, loaders or flags are created.
        if (context == null) {
            Logger.error("KitManager", "Unexpected null context");
        } else {
            this.servicePkgName = context.getPackageName();
            // Keeps the application context so the client and the receiver do not hold the
            // passed-in context.
            this.context = context.getApplicationContext();
            this.workerThread.start();
            Looper looper = this.workerThread.getLooper();
            // HandlerThread.getLooper waits for the started thread to prepare its looper and
            // returns null only if the thread is not alive.
            if (looper == null) {
                Logger.warn("KitManager", "Unexpected null looper");
            } else {
                FunctionPanel.Builder builder = new FunctionPanel.Builder(this.context);
                Checker.checkNonNull(this, "listener must not be null.");
                builder.connectionCallbacks = this;
                Checker.checkNonNull(this, "listener must not be null.");
                builder.failedListener = this;
                // The client takes the builder's callbacks, so this manager receives onConnected,
                // onConnectionSuspended and onConnectionFailed.
                KitApiClientImpl client = new KitApiClientImpl(builder.context);
                client.connectionCallback = builder.connectionCallbacks;
                client.errorCallback = builder.failedListener;
                this.kitClient = client;
                Logger.info("KitManager", new Object[]{"kitPkgName: ", this.servicePkgName, " kitCategory: " +
                        kitCategory});
                this.agent = new AccessController(kitCategory, looper, this.kitClient);
                this.versionController = new VersionTableLoader(kitCategory, looper);
                this.updateReceiver = new VersionUpdateReceiver(this.context, looper);
                this.suspended = new AtomicBoolean(false);
                this.pendingBinds = new ConcurrentHashMap<Integer, String>();
            }
        }
    }

    /**
     * The listener is stored first so it receives results. If the client is connected it gets 0
     * at once. While it is still connecting, no second attempt starts.
     */
    public final void connect(KitAssistant.InitListener callback) {
        this.statusListener = callback;
        // A connected client gets 0 at once, which also re-runs version loading and the update
        // check through notifyResult.
        if (this.kitClient.isConnected()) {
            this.notifyResult(0);
        } else if (this.kitClient.isConnecting()) {
            Logger.info("KitManager", "reconnectHms called while HMS isConnecting");
        } else {
            this.kitClient.connect(this.context);
        }

    }

    @Override
    public final void onConnected() {
        Logger.info("KitManager", "HMS callback onConnected");
        // Telling a reconnect apart from a first connection: after a suspension only the queued
        // binds are replayed and the InitListener is not called again.
        if (this.suspended.compareAndSet(true, false)) {
            Logger.info("KitManager", "HMS ConnectSuspended and retry to connect succeed");
            Iterator<Map.Entry<Integer, String>> iterator = this.pendingBinds.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<Integer, String> entry = iterator.next();
                // suspended is already false here, so each replayed bind goes straight to
                // agent.addApp; the entry is removed after its replay.
                this.onAppBind(entry.getValue(), (int) entry.getKey());
                iterator.remove();
            }
        } else {
            this.notifyResult(0);
        }

    }

    @Override
    public final void onConnectionSuspended(int result) {
        Logger.warn("KitManager", "HMS callback onConnectionSuspended ", result);
        // Only the flag is set; nothing reconnects until onAppBind queues a bind and calls
        // connect.
        this.suspended.compareAndSet(false, true);
    }

    @Override
    public final void onConnectionFailed(KitApiError result) {
        int errCode = result.errorCode;
        boolean resolvable = ConnectionResolver.getInstance().isResolvable(errCode);
        Logger.warn("KitManager", "HMS callback onConnectionFailed ", errCode, " resolvable " + resolvable);
        if (resolvable) {
            // Resolution is attempted before the suspended check, so it happens on both the
            // reconnect and the first-connect paths.
            ConnectionResolver.getInstance().resolve(this.context, errCode);
        }

        if (this.suspended.compareAndSet(true, false)) {
            Logger.warn("KitManager", "HMS ConnectSuspended and retry to connect failed");
            Iterator<Map.Entry<Integer, String>> iterator = this.pendingBinds.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<Integer, String> entry = iterator.next();
                // Each queued caller gets code 800 through resultCallback, and the queue is
                // emptied.
                this.resultCallback.onAppBindResult((int) entry.getKey(), 800);
                iterator.remove();
            }
        } else {
            // On a first-connect failure the listener receives the client's error code instead of
            // 0.
            this.notifyResult(errCode);
        }
    }

    private void notifyResult(int result) {
        Logger.debug("KitManager", "notifyThenLoad ", result);
        KitAssistant.InitListener kitStatusCallback = this.statusListener;
        if (kitStatusCallback != null) {
            kitStatusCallback.onInitFinish(result);
        }

        // servicePkgName is set only when a context was given; the version table is requested only
        // until it loads, but the update check runs on every success.
        if (result == 0 && this.servicePkgName != null) {
            Logger.info("KitManager", "need to get kitVersionTable servicePkgName=:", this.servicePkgName);
            this.versionController.load(this.kitClient, new VersionLoader.Callback() {
            });
            this.updateReceiver.checkUpdate(new UpdateChecker.CheckListener() {
                @Override
                public void onCheckResult(Version version) {
                    Logger.info("KitManager", "new kit version: ", version);
                }
            });
        }

    }

    public final void onAppBind(String packageName, int caller) {
        Logger.info("KitManager", new Object[]{"onAppBind begin: appId=", packageName, ", appUid = ", caller});
        if (packageName == null) {
            // Replacing null with "" lets the package be stored in the ConcurrentHashMap, which
            // rejects null values.
            packageName = "";
        }

        if (this.suspended.get()) {
            Log.i("KitManager", "onAppUnbind,connection is suspended,retry to connect");
            this.pendingBinds.put(caller, packageName);
            // Reuses the stored listener; if the client is already connecting, no second attempt
            // starts and the bind waits for that attempt's outcome.
            this.connect(this.statusListener);
        } else {
            Log.i("KitManager", "onAppBind do other case");
            this.agent.addApp(packageName, caller);
        }

    }

    static final class WorkerThread extends HandlerThread {
        WorkerThread(String name) {
            super(name);
        }
    }
}
