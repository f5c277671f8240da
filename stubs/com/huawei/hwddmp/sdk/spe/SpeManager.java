// Stand-in for the soft bus SDK's com.huawei.hwddmp.sdk.spe.SpeManager (binds a service of a peer
// device). Here the peer's service is taken as bound when asked; the token names the binding.
package com.huawei.hwddmp.sdk.spe;

import android.content.Context;
import android.os.RemoteException;

import com.huawei.hwddmp.service.IBinderCallback;

import java.util.HashMap;
import java.util.Map;

public class SpeManager {
    private final ServiceConnectionListener listener;

    private final Map<String, IBinderCallback> bindings = new HashMap<>();

    private boolean isBound;

    public interface ServiceConnectionListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    public SpeManager(Context context, ServiceConnectionListener listener) {
        this.listener = listener;
    }

    public void bindSpeService() {
        isBound = true;
        if (listener != null) {
            listener.onServiceConnected();
        }
    }

    public int bindRemotePackageService(String peerId, String packageName, String bindName,
            IBinderCallback callback) {
        if (!isBound) {
            return -1;
        }
        String token = peerId + "/" + bindName;
        bindings.put(token, callback);
        try {
            callback.onServiceConnected(peerId, bindName, token);
        } catch (RemoteException e) {
            return -1;
        }
        return 0;
    }

    public int unbindRemoteService(String peerId, String bindName, String bindToken) {
        IBinderCallback callback = bindings.remove(bindToken);
        if (callback == null) {
            return -1;
        }
        try {
            callback.onServiceDisconnected(peerId, bindName, bindToken);
        } catch (RemoteException e) {
            return -1;
        }
        return 0;
    }
}
