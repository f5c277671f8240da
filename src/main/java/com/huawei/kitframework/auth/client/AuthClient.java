/*
 * Binds one process-wide client to a remote authentication service over Binder and forwards auth
 * requests and their results. init stores the application context and listener, creates the
 * singleton, and then does one of two things: it starts a bind, or, when a service binder is
 * already held, it reports the existing client at once. The shared ServiceConnection fills in or
 * clears the binder field and notifies the listener. requestAuth records the caller's callback in
 * a static slot guarded by lock and wraps it. For each registration, the result is delivered at
 * most once: either from the service, or as a default status when the connection dies.
 */
package com.huawei.kitframework.auth.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.kitframework.auth.AuthStatus;
import com.huawei.kitframework.auth.CredentialInfo;
import com.huawei.kitframework.auth.IAuthResultCallback;
import com.huawei.kitframework.auth.IAuthService;
import com.huawei.kitframework.auth.ICredentialResultCallback;
import com.huawei.kitframework.auth.log.AuthLog;

/**
 * 鉴权客户端, 发起鉴权请求.
 *
 */
public class AuthClient {
    /**
     * Application context kept from init and used for bindService and unbindService.
     */
    private static Context context;
    private static AuthClient instance;

    /**
     * Listener from the latest init call; each init replaces it, and both connection callbacks
     * read it.
     */
    private static AuthConnectionListener listener;

    /**
     * Callback of the latest requestAuth call that still awaits a result. It is written and
     * cleared only under lock. A newer request replaces it, so the older request's wrapper then
     * drops its result.
     */
    private static IAuthResultCallback authCallback;

    private static final String TAG = "KIT_FWK_" + AuthClient.class.getSimpleName();

    /**
     * When it is non-null at disconnect, it receives a CredentialInfo with errCode 5004 and an
     * empty credential, and is then cleared.
     */
    private static ICredentialResultCallback credentialCallback;
    /**
     * Guards authCallback and credentialCallback between binder threads and the connection
     * callbacks.
     */
    private static Object lock = new Object();

    /**
     * AuthService连接.
     */
    private static ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Locks on the connection object itself, so connect and disconnect handling never
            // overlap.
            synchronized (this) {
                AuthLog.debug(TAG, "connect success");
                if (instance != null) {
                    // asInterface returns the local object in the same process and a proxy
                    // otherwise; requestAuth checks this field before it calls out.
                    instance.authService = IAuthService.Stub.asInterface(binder);
                    listener.onConnected(instance);
                }
                return;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            synchronized (this) {
                Log.e(TAG, "AuthService Died");
                synchronized (lock) {
                    if (credentialCallback != null) {
                        try {
                            CredentialInfo info = new CredentialInfo();
                            info.errCode = 5004; //DEATH
                            info.credential = "";
                            credentialCallback.onCredentialResult(info);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        credentialCallback = null;
                    }
                }
                // Clearing the binder makes later requestAuth calls return -1, and makes the next
                // init bind again instead of reporting onConnected.
                if (instance != null) {
                    instance.authService = null;
                }
                if (listener != null) {
                    listener.onDisconnected(name);
                }
                // A pending auth request gets a default status with every status field at -2 and
                // authPolicy 4. The callback is taken and cleared under the lock before delivery, so
                // it is reported at most once.
                IAuthResultCallback pending;
                synchronized (lock) {
                    pending = authCallback;
                    authCallback = null;
                }
                if (pending != null) {
                    try {
                        AuthStatus status = new AuthStatus();
                        status.systemStatus = -2;
                        status.deviceStatus = -2;
                        status.kitStatus = -2;
                        status.authPolicy = 4;
                        pending.onComplete(status);
                        Log.e(TAG, "AuthService Died, callback default status!");
                    } catch (RemoteException e) {
                        Log.e(TAG, "onServiceDisconnected RemoteException!");
                    }
                }
            }
        }
    };
    /**
     * Service interface; null until connected and null again after a disconnect.
     */
    private IAuthService authService; // 鉴权服务实例.

    /**
     * Returns after logging when either argument is null, leaving earlier state unchanged. The
     * application context is stored so the static field does not hold a short-lived component
     * context. For example, a second init after a successful connect skips binding and calls
     * listener.onConnected immediately with the same instance.
     */
    public static void init(Context context1, AuthConnectionListener listener) {
        if (context1 == null || listener == null) {
            Log.e(TAG, "init param error!");
            return;
        }
        context = context1.getApplicationContext();
        AuthClient.listener = listener;
        // The class lock makes singleton creation and the bind decision atomic when init runs on
        // several threads.
        synchronized (AuthClient.class) {
            if (instance == null) {
                instance = new AuthClient();
            }
            if (context1 != null && instance.authService == null) { // 首次请求鉴权.
                AuthLog.debug(TAG, "AuthClient do bindAuthService");
                Intent serviceIntent = new Intent();
                serviceIntent.setPackage("com.huawei.kitframework");
                serviceIntent.setClassName("com.huawei.kitframework", "com.huawei.kitframework.AuthService");
                // BIND_AUTO_CREATE starts the service if needed; on success the binder arrives
                // later through onServiceConnected.
                boolean flag = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
                // On a false return the listener is told through onBindFailed instead of
                // onConnected.
                if (!flag) {
                    context.unbindService(connection);
                    AuthClient.listener.onBindFailed();
                }
            } else {
                listener.onConnected(instance);
            }
        }
    }


    /**
     * sdk发起鉴权请求.
     *
     * @param kitId 接入的sdk的id.
     * @param credential 密钥.
     * @param callback 鉴权结果回调.
     *
     * @return 同步返回sdk调用是否成功.
     *         -1表示失败, -2表示参数错误, 0表示成功.
     */
    public final int requestAuth(String kitId, String credential, IAuthResultCallback callback) {
        // The callback is registered before the binder and argument checks. So it stays stored
        // even when -1 or -2 is returned, and a later disconnect reports the default status to it.
        synchronized (lock) {
            authCallback = callback;
        }
        final IAuthResultCallback caller = callback;
        if (authService != null) {
            if (kitId == null || credential == null || callback == null) {
                return -2; // 参数错误.
            }
            try {
                // Wrapper handed to the service. It forwards a result only while its own caller is
                // still the registered callback, clearing the slot first. A newer request, or a
                // disconnect that has already reported, makes this result be dropped.
                IAuthResultCallback.Stub innerCallback = new IAuthResultCallback.Stub() {
                    @Override
                    public void onComplete(AuthStatus result) throws RemoteException {
                        synchronized (lock) {
                            if (authCallback != caller) {
                                return;
                            }
                            authCallback = null;
                        }
                        // Delivered outside the lock, so the caller's code cannot hold up other
                        // threads that wait on lock.
                        caller.onComplete(result);
                    }
                };
                // Returns 0 once the call is issued; the outcome comes later through
                // innerCallback.
                authService.authenticate(kitId, credential, innerCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "requestAuth RemoteException");
                return -1;
            }
            return 0;
        } else {
            Log.e(TAG, "no authService binded!");
            return -1;
        }
    }
}
