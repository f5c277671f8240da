// Stand-in for the kit framework app's AuthService (com.huawei.kitframework/.AuthService): answers
// authenticate and checkAuthStatus from the arguments given (a request naming both a kit and a
// credential passes, kit status 0; otherwise kit status -1), keeps the registered callbacks, and
// reports its own package version.
package com.huawei.kitframework;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.kitframework.auth.AuthStatus;
import com.huawei.kitframework.auth.IAuthExpiryCallback;
import com.huawei.kitframework.auth.IAuthResultCallback;
import com.huawei.kitframework.auth.IAuthService;
import com.huawei.kitframework.auth.ICredentialResultCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthService extends Service {
    private final Map<String, IAuthExpiryCallback> expiryCallbacks = new ConcurrentHashMap<>();

    private final IAuthService.Stub binder = new IAuthService.Stub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void authenticate(String kitIdentifier, String credential, IAuthResultCallback callback)
                throws RemoteException {
            if (callback != null) {
                callback.onComplete(checkAuthStatus(kitIdentifier, credential));
            }
        }

        @Override
        public AuthStatus checkAuthStatus(String kitIdentifier, String credential) {
            AuthStatus status = new AuthStatus();
            status.kitStatus = TextUtils.isEmpty(kitIdentifier) || credential == null ? -1 : 0;
            return status;
        }

        @Override
        public String getServiceVersion() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        @Override
        public void registerCredentialCallback(ICredentialResultCallback callback) {
        }

        @Override
        public boolean registerExpiryCallback(String tag, IAuthExpiryCallback callback, int callbackId) {
            return expiryCallbacks.putIfAbsent(tag + "#" + callbackId, callback) == null;
        }

        @Override
        public boolean unregisterExpiryCallback(String tag, IAuthExpiryCallback callback, int callbackId) {
            return expiryCallbacks.remove(tag + "#" + callbackId) != null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
