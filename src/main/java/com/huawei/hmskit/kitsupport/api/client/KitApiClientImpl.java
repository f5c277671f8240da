/*
 * Binds the app to an HMS Core kit service over AIDL and drives a numeric connection status
 * through a handshake. connect checks that the core package is present, enabled and new enough,
 * then sets status 5 and binds. onServiceConnected takes the AIDL interface, moves to 2 and sends
 * a connect request; its reply either sets 3 and stores sessionId, or unbinds and reports an
 * error. Two main-looper handlers fail the bind and the whole handshake after three seconds, and
 * disconnect moves to 4 and ends the session by request or by state. The status AtomicInteger is
 * read and written from caller threads, binder callbacks and handler callbacks alike.
 */
package com.huawei.hmskit.kitsupport.api.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.hms.kit.aidl.IKitAIDLInvoke;
import com.huawei.hms.kit.aidl.KitDataBuffer;
import com.huawei.hmskit.kit.api.KitAidlCallback;
import com.huawei.hmskit.kit.api.KitCheckAuthSignatureRequest;
import com.huawei.hmskit.kit.api.KitConnectRequest;
import com.huawei.hmskit.kit.api.KitConnectResponse;
import com.huawei.hmskit.kit.api.KitDisconnectRequest;
import com.huawei.hmskit.kit.api.KitGetPermissionListRequest;
import com.huawei.hmskit.kit.api.KitGetVersionTableRequest;
import com.huawei.hmskit.kit.api.KitResponse;
import com.huawei.hmskit.kitsupport.logging.LogUtil;
import com.huawei.hmskit.util.Checker;
import com.huawei.hmskit.util.KitUtils;
import com.huawei.hmskit.util.PackageManagerHelper;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core service API class implementation
 *
 */
public class KitApiClientImpl extends FunctionPanel
        implements ServiceConnection {

    /**
     * connectLock
     *
     */
    private static final Object connectLock = new Object();

    /**
     * resultLock
     */
    private static final Object resultLock = new Object();

    /**
     * application context
     */
    private final Context context;

    /**
     * app id value
     */
    private String appId;

    /**
     * User implements callback
     */
    public FunctionPanel.ConnectionCallbacks connectionCallback;

    /**
     * Abnormal callback
     */
    public FunctionPanel.OnConnectionFailedListener errorCallback;

    /**
     * Core Service's version code
     */
    private int hmsVersionCode = 0;

    /**
     * connectTimeoutHandler for message delay
     */
    private Handler connectTimeoutHandler = null;

    /**
     * resultTimeoutHandler for message delay
     */
    private Handler resultTimeoutHandler = null;

    /**
     * IKitAIDLInvoke type
     */
    private volatile IKitAIDLInvoke kitService;

    /**
     * Core Service connection session Id
     */
    String sessionId;

    /**
     * connection Status
     */
    AtomicInteger connectionStatus = new AtomicInteger(1);

    /**
     * KitApiClientImpl constructor
     *
     * @param context the application context
     */
    public KitApiClientImpl(Context context) {
        // The context is used for binding, for package lookups and for the package name sent in
        // every request; an empty appId read here is retried on each connect.
        this.context = context;
        appId = KitUtils.getAppId(context);
    }

    /**
     * connect method is used to connect the KIT SDK with HMS Core service
     * @param ctx the context whose version is logged
     */
    @Override
    public final void connect(Context ctx) {

        LogUtil.logDebug("KitApiClientImpl", "====== KIT_SDK version: 10101000 ======");
        LogUtil.logDebug("KitApiClientImpl", LogUtil.getVersionString(ctx));
        // The status is read once, so the check below and the log line see the same value even if
        // a callback changes it meanwhile.
        int connectionStatus1 = connectionStatus.get();
        LogUtil.logDebug("KitApiClientImpl", "Enter connect, Connection Status: " + connectionStatus1);
        // Only status 1, or any value outside 2 to 5, goes on; a bind, handshake, live session or
        // pending disconnect makes connect return silently with no callback.
        if (connectionStatus1 == 3 || connectionStatus1 == 5 || connectionStatus1 == 2
                || connectionStatus1 == 4) {
            return;
        }

        appId = TextUtils.isEmpty(appId) ? KitUtils.getAppId(context) : appId;

        // get hms min version
        int minVersion = KitUtils.getMinHmsVersion(context);

        // The configured minimum never drops below 20700300: for example, 0 or 20600000 becomes
        // 20700300, while 20800000 is kept.
        if ((0 == minVersion) || (minVersion < 20700300)) {
            minVersion = 20700300;
        }

        LogUtil.logDebug("KitApiClientImpl", "connect minVersion:" + minVersion);

        // The value is stored in a static field, so it is shared by every instance in the process
        // and the last connect wins.
        HmsVersionCheck.minVersion = minVersion;
        // check version is supported
        Checker.checkNonNull(context, "context must not be null.");
        // The availability result is 0 when usable, 1 when the core package is not installed, 3
        // when it is disabled, 2 when its version is below the minimum, and 11 below API level 16;
        // a non-zero value becomes the KitApiError code.
        int result;
        if (Build.VERSION.SDK_INT < 16) {
            result = 11;
        } else {
            PackageManagerHelper.PackageStates packageStates =
                    new PackageManagerHelper(context).getPackageStates(HmsCorePackage.getPackageName(context));
            LogUtil.logDebug("MobileServicesUtil", "HMS status is: " + packageStates);
            if (PackageManagerHelper.PackageStates.NOT_INSTALLED.equals(packageStates)) {
                LogUtil.logWarn("MobileServicesUtil", "SERVICE_MISSING");
                result = 1;
            } else {
                LogUtil.logDebug("MobileServicesUtil", "check HMS Installed");
                if (PackageManagerHelper.PackageStates.DISABLED.equals(packageStates)) {
                    result = 3;
                } else {
                    // The resolved core package name is cached in the static field, with a fixed
                    // package name used when the lookup yields null.
                    HmsCorePackage.packageName = HmsCorePackage.getPackageName(context);
                    if (HmsCorePackage.packageName == null) {
                        HmsCorePackage.packageName = "com.huawei.hwid";
                    }
                    int versionCode = new PackageManagerHelper(context)
                            .getPackageVersionCode(HmsCorePackage.packageName);
                    LogUtil.logDebug("MobileServicesUtil", "connect versionCode:" + versionCode);
                    // For example, an installed version of 20700299 against a floor of 20700300
                    // gives result 2, and the client is never bound.
                    if (versionCode < minVersion) {
                        result = 2;
                    } else {
                        result = 0;
                    }
                }
            }
        }

        LogUtil.logDebug("KitApiClientImpl", "In connect, isHuaweiMobileServicesAvailable result: " + result);

        // The version code is recorded whatever the result; isConnected fills it in later only if
        // it is still 0.
        hmsVersionCode = new PackageManagerHelper(context).getPackageVersionCode(HmsCorePackage.getPackageName(context));

        if (result == 0) {
            // Status 5 is set before bindService, so that onServiceConnected, the bind timeout and
            // disconnect all find the bind in flight.
            setConnectionStatus(5);
            Intent intent = new Intent("com.huawei.hms.kit.kitservice");
            intent.setPackage(HmsCorePackage.getPackageName(context));

            // Bind the core service
            if (context.bindService(intent, this, 1)) {

                // Both the bind and the connect result time out after three seconds.
                synchronized (connectLock) {
                    // A handler left from an earlier attempt is reused, with its pending message
                    // cleared, so that only one bind timeout is ever queued.
                    if (connectTimeoutHandler != null) {
                        connectTimeoutHandler.removeMessages(2);
                    } else {
                        // The handler runs on the main looper. onServiceConnected cancels its
                        // message through removeTimeout(2), so the message fires only if the
                        // binder has not arrived within three seconds.
                        connectTimeoutHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                            /**
                             * handle message
                             * @param msg the timeout message
                             * @return whether the message was handled
                             */
                            @Override
                            public final boolean handleMessage(Message msg) {
                                if ((msg == null) || (msg.what != 2)) {
                                    return false;
                                }
                                LogUtil.logWarn("KitApiClientImpl", "In connect, bind core service time out");
                                // A fail is reported only if the status is still 5. A disconnect
                                // during binding has already moved it to 4, so the caller gets no
                                // error.
                                if (connectionStatus.get() == 5) {
                                    setConnectionStatus(1);
                                    if (errorCallback != null) {
                                        errorCallback.onConnectionFailed(new KitApiError(12));
                                    }
                                }
                                return true;
                            }
                        });
                    }
                    if (connectTimeoutHandler != null) {
                        LogUtil.logInfo("KitApiClientImpl", "sendEmptyMessageDelayed 3 seconds for onConnectService. the result is : "
                                + connectTimeoutHandler.sendEmptyMessageDelayed(2,
                                3000L));
                    }
                }

                // This second timer starts at bind time, not when the request is sent, so three
                // seconds must cover both binding and the connect reply.
                synchronized (resultLock) {
                    if (resultTimeoutHandler != null) {
                        resultTimeoutHandler.removeMessages(3);
                    } else {
                        resultTimeoutHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                            /**
                             * handle message
                             * @param msg the timeout message
                             * @return whether the message was handled
                             */
                            @Override
                            public final boolean handleMessage(Message msg) {
                                if ((msg == null) || (msg.what != 3)) {
                                    return false;
                                }
                                LogUtil.logWarn("KitApiClientImpl", "In kit connect, process time out");
                                // Fails a client still waiting for the connect reply and ends a
                                // disconnect made meanwhile; a reply normally cancels this message
                                // through removeTimeout(3).
                                int status = connectionStatus.get();
                                if (status == 2 || status == 4) {
                                    unbindCoreService();
                                    setConnectionStatus(1);
                                    // A timed-out disconnect (4) is finished quietly, because the
                                    // caller asked for it; only a pending connect (2) gets error
                                    // 12.
                                    if (status == 2 && errorCallback != null) {
                                        errorCallback.onConnectionFailed(new KitApiError(12));
                                    }
                                }
                                return true;
                            }
                        });
                    }

                    if (resultTimeoutHandler != null) {
                        LogUtil.logInfo("KitApiClientImpl", "sendEmptyMessageDelayed for onConnectionResult 3 seconds. the result is : "

                                + resultTimeoutHandler.sendEmptyMessageDelayed(3,
                                3000L));
                    }
                }
            } else {
                // When the bind is refused, the status returns to 1 and error 12 is reported at
                // once.
                setConnectionStatus(1);
                LogUtil.logWarn("KitApiClientImpl", "In connect, bind core service fail");
                if (errorCallback != null) {
                    errorCallback.onConnectionFailed(new KitApiError(12));
                }
            }
        } else {
            // When the core package is unavailable, the status stays unchanged, nothing is bound,
            // and the callback receives the availability code, for example 2 for an outdated
            // version.
            if (errorCallback != null) {
                errorCallback.onConnectionFailed(new KitApiError(result));
            }
        }
    }

    /**
     * Remove time out
     * @param what the timeout message to remove
     */
    private void removeTimeout(int what) {
        // Removing the message and nulling the handler means the next connect builds a fresh
        // handler. Each handler is guarded by its own lock, matching the lock connect uses.
        if (what == 2) {
            synchronized (connectLock) {
                if (connectTimeoutHandler != null) {
                    connectTimeoutHandler.removeMessages(what);
                    connectTimeoutHandler = null;
                }
            }
        }
        if (what == 3) {
            synchronized (resultLock) {
                if (resultTimeoutHandler != null) {
                    resultTimeoutHandler.removeMessages(what);
                    resultTimeoutHandler = null;
                }
            }
        }
    }

    /**
     * Set connection status
     * @param connectionStatus the new status
     */
    final void setConnectionStatus(int connectionStatus) {
        // The status is set with no transition check, so each caller is responsible for ordering
        // it against unbind and the callbacks.
        this.connectionStatus.set(connectionStatus);
    }

    /**
     * Disconnect with HMS Core Service
     */
    @Override
    public final void disconnect() {

        int connectionStatus1 = connectionStatus.get();
        LogUtil.logDebug("KitApiClientImpl", "Enter disconnect, Connection Status: " + connectionStatus1);
        // The action taken depends on the current stage: a handshake, a live session, a pending
        // bind, or nothing to end.
        switch (connectionStatus1) {
            // Handshake in flight: only the state changes; the connect reply or its timeout
            // then ends the session.
            case 2:
                setConnectionStatus(4);
                break;
            // With a live session, the status goes to 4 before the request is sent, so isConnected
            // stays true until the reply. The reply unbinds and resets to 1 whatever its status
            // code is.
            case 3:
                setConnectionStatus(4);
                LogUtil.logInfo("KitApiClientImpl", "Enter sendDisconnectRequest. pkgName:" + context.getPackageName());
                KitDisconnectRequest request = new KitDisconnectRequest(appId,
                        context.getPackageName(), sessionId);
                KitDataBuffer buffer = new KitDataBuffer(request.toJsonString());
                ResultCallback callback = new ResultCallback() {
                    @Override
                    public final void onResult(int statusCode, String errorMsg, KitResponse response) {
                        LogUtil.logDebug("KitApiClientImpl", "Enter onDisconnectionResult, disconnect from server result: "
                                + statusCode);
                        unbindCoreService();
                        setConnectionStatus(1);
                    }

                };
                asyncInvoke(buffer, new KitAidlCallback(callback));
                break;
            // While binding, the bind timeout is cancelled and the status becomes 4.
            // onServiceConnected then unbinds and sets 1; if it never arrives, the still-queued
            // result timeout ends the 4 state.
            case 5:
                removeTimeout(2);
                setConnectionStatus(4);
                break;
            default:
                break;
        }
    }

    /**
     * Check api client's connection status
     * @return whether the client is connected
     */
    @Override
    public final boolean isConnected() {

        // The lazily filled version code does not affect the returned value.
        if (hmsVersionCode == 0) {
            hmsVersionCode = new PackageManagerHelper(context).getPackageVersionCode(HmsCorePackage.getPackageName(context));
        }
        // Status 4 still counts as connected, because the session lasts until the disconnect reply
        // or a timeout resets it to 1.
        return (connectionStatus.get() == 3) ||
                (connectionStatus.get() == 4);
    }

    /**
     * Check api client's connection status
     * @return whether the client is connecting
     */
    @Override
    public final boolean isConnecting() {
        int connectionStatus1 = connectionStatus.get();
        // Status 5 (binding) and status 2 (awaiting the connect reply) both count as connecting.
        return (connectionStatus1 == 2) ||
                (connectionStatus1 == 5);
    }

    /**
     * onServiceConnected need to implement in this class
     * @param name the connected component
     * @param iBinder the service binder
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {

        LogUtil.logDebug("KitApiClientImpl", "Enter onServiceConnected.");
        // The bind timeout is cancelled first, even if the binder proves unusable, because this
        // callback settles the bind either way.
        removeTimeout(2);
        kitService = IKitAIDLInvoke.Stub.asInterface(iBinder);

        // An interface that cannot be obtained ends the attempt with error 7, after unbinding and
        // resetting the status to 1.
        if (kitService == null) {
            LogUtil.logWarn("KitApiClientImpl",
                    "In onServiceConnected, mKitService must not be null.");
            unbindCoreService();
            setConnectionStatus(1);
            if (errorCallback != null) {
                errorCallback.onConnectionFailed(new KitApiError(7));
            }
            return;
        }

        // Only a bind started by connect (status 5) begins the handshake. Status 2 is set before
        // sending, so the reply and the result timeout both see it.
        if (connectionStatus.get() == 5) {
            setConnectionStatus(2);
            LogUtil.logInfo("KitApiClientImpl", "Enter sendConnectRequest. pkgName:" + context.getPackageName());
            KitConnectRequest request = new KitConnectRequest(appId,
                    context.getPackageName());
            KitDataBuffer buffer = new KitDataBuffer(request.toJsonString());

            ResultCallback callback = new ResultCallback() {

                /**
                 * Callback on connection result
                 * @param statusCode the result status code
                 * @param errorMsg the error details as JSON
                 * @param response the server response
                 */
                @Override
                public final void onResult(int statusCode, String errorMsg, KitResponse response) {
                    LogUtil.logDebug("KitApiClientImpl", "Enter onConnectionResult, connect to server result: "
                            + statusCode);
                    // Any reply, success or not, cancels the handshake timeout.
                    removeTimeout(3);

                    // sessionId is taken from any connect response, even one with a non-zero
                    // status code.
                    if (response instanceof KitConnectResponse) {
                        sessionId = ((KitConnectResponse) response).sessionId;
                    }

                    // disconnect was called while the reply was awaited
                    if (connectionStatus.get() == 4) {
                        // On success the status briefly becomes 3, so that disconnect takes its
                        // live-session path and sends a disconnect request with the new sessionId.
                        // On failure, only the binding is released.
                        if (statusCode == 0) {
                            setConnectionStatus(3);
                            disconnect();
                        } else {
                            unbindCoreService();
                            setConnectionStatus(1);
                        }
                        return;
                    }

                    if (statusCode == 0) {
                        setConnectionStatus(3);

                        if (connectionCallback != null) {
                            connectionCallback.onConnected();
                        }

                    } else if (1001 == statusCode) {
                        unbindCoreService();
                        setConnectionStatus(1);

                        if (connectionCallback != null) {
                            connectionCallback.onConnectionSuspended(3);
                        }

                    } else {
                        // errorMsg is parsed only for the log line, with -1 and "" as defaults
                        // when a key is absent or the JSON is malformed. The failure callback
                        // receives statusCode, not error_code.
                        int errorCode = -1;
                        String errorReason = "";

                        try {
                            JSONObject jsonObject = new JSONObject(errorMsg);
                            if (jsonObject.has("error_code")) {
                                errorCode = jsonObject.getInt("error_code");
                            }
                            if (jsonObject.has("error_reason")) {
                                errorReason = jsonObject.getString("error_reason");
                            }
                        } catch (JSONException e) {
                            LogUtil.logError("KitApiClientImpl", "parse json Object error.", e);
                        }
                        LogUtil.logWarn("KitApiClientImpl", "connect to server, status_code : "
                                + statusCode + ", error_code : "
                                + errorCode + ", error_reason : "
                                + errorReason);

                        unbindCoreService();
                        setConnectionStatus(1);

                        if (errorCallback != null) {
                            errorCallback.onConnectionFailed(new KitApiError(statusCode));
                        }
                    }
                }
            };
            asyncInvoke(buffer, new KitAidlCallback(callback));
            return;
        }

        // A repeat binder delivery while connected keeps the existing binding and session
        // untouched.
        if (connectionStatus.get() == 3) {
            LogUtil.logDebug("KitApiClientImpl", "connect status is connected");
            return;
        }
        // Any other state (1, 2 or 4) releases the binding, since no handshake will use it; a
        // disconnect made while binding (4) is then complete.
        unbindCoreService();
        connectionStatus.compareAndSet(4, 1);
    }

    /**
     * onNullBinding
     * @param name the component
     */
    @Override
    public void onNullBinding(ComponentName name) {
        // A null binding from the service resets the status to 1 after unbinding, without calling
        // either callback.
        LogUtil.logDebug("KitApiClientImpl", "Enter service onNullBinding.");
        unbindCoreService();
        setConnectionStatus(1);
    }

    /**
     * onBindingDied
     * @param name the component
     */
    @Override
    public void onBindingDied(ComponentName name) {
        // A dead binding is handled like a null binding: unbind, reset to 1, and no callback.
        LogUtil.logDebug("KitApiClientImpl", "Enter service onBindingDied.");
        unbindCoreService();
        setConnectionStatus(1);
    }

    /**
     * Sends a permission list request in async mode;
     * the result arrives through the callback
     * @param biBuffer request payload
     * @param appUid uid of the app
     * @param sAppId app id
     * @param callback receives the result
     */
    @Override
    public final void requestWithParams(String biBuffer, int appUid, String sAppId, ResultCallback callback) {
        // The request carries the sessionId from the handshake, which is null before any connect
        // reply. The caller's sAppId and this client's own appId are both sent.
        KitGetPermissionListRequest reqGet = new KitGetPermissionListRequest(biBuffer, appUid, sAppId, sessionId, appId, context.getPackageName());
        KitDataBuffer apiBuffer = new KitDataBuffer(reqGet.toJsonString());
        asyncInvoke(apiBuffer, new KitAidlCallback(callback));
    }

    /**
     * Sends an auth signature check request in async mode;
     * the result arrives through the callback
     * @param flag request flag
     * @param callback receives the result
     */
    @Override
    public final void requestById(int flag, ResultCallback callback) {
        // The flag is passed through unchanged, together with this client's appId, sessionId and
        // package name.
        KitCheckAuthSignatureRequest request = new KitCheckAuthSignatureRequest(flag, appId, sessionId, context.getPackageName());
        asyncInvoke(new KitDataBuffer(request.toJsonString()), new KitAidlCallback(callback));
    }

    /**
     * Sends a version table request in async mode;
     * the result arrives through the callback
     * @param sAppId app id
     * @param callback receives the result
     */
    @Override
    public final void requestByName(String sAppId, ResultCallback callback) {
        // The client's own appId and the queried sAppId are sent as separate fields.
        KitGetVersionTableRequest request = new KitGetVersionTableRequest(appId, sessionId, context.getPackageName(), sAppId);
        asyncInvoke(new KitDataBuffer(request.toJsonString()), new KitAidlCallback(callback));
    }

    /**
     * Requested for the response in async mode
     * @param dbuffer request data
     * @param aidlCallback receives the result
     */
    private void asyncInvoke(KitDataBuffer dbuffer, KitAidlCallback aidlCallback) {
        // With no interface, the request is dropped and the callback is never invoked. A
        // RemoteException is only logged, so callers waiting on a result get no reply either.
        try {
            if (kitService != null) {
                kitService.kitAsyncCall(dbuffer, aidlCallback);
            }
        } catch (RemoteException kitapi) {
            LogUtil.logError("KitApiClientImpl", "AIDL asyncInvoke failed. ", kitapi);
        }
    }

    /**
     * Unbinds the service
     */
    final void unbindCoreService() {
        // Unbinding does not touch the status, so every caller sets the status itself right after.
        KitUtils.unbindService(context, this);
    }

    /**
     * onServiceDisconnected
     * @param name the component
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtil.logDebug("KitApiClientImpl", "Enter onServiceDisconnected.");
        // Android keeps the binding after this callback and may connect again later. A later
        // onServiceConnected then finds status 1 and releases the binding.
        kitService = null;
        setConnectionStatus(1);
        if (connectionCallback != null) {
            connectionCallback.onConnectionSuspended(1);
        }
    }

}
