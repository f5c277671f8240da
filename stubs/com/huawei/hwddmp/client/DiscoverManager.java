// Stand-in for the soft bus SDK's com.huawei.hwddmp.client.DiscoverManager (client of the soft bus
// discovery service). Binding connects at once. A subscription is kept per package and id and
// reported started; the bus here holds only the local node, so no device is found.
package com.huawei.hwddmp.client;

import android.content.Context;
import android.os.RemoteException;

import com.huawei.hwddmp.discover.IDiscoveryCallback;
import com.huawei.hwddmp.discover.SubscribeInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DiscoverManager {
    private static final int SUCCESS = 0;

    private static final int NOT_BOUND = -1;

    private static final int NOT_SUBSCRIBED = -2;

    private final ServiceConnectionCallBack callback;

    private final Map<String, IDiscoveryCallback> subscriptions = new ConcurrentHashMap<>();

    private boolean bound;

    public interface ServiceConnectionCallBack {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    public DiscoverManager(Context context, ServiceConnectionCallBack callback) {
        this.callback = callback;
    }

    public void bindDiscoverService() {
        bound = true;
        callback.onServiceConnected();
    }

    public int startDiscovery(String packageName, SubscribeInfo info, IDiscoveryCallback discoveryCallback) {
        if (!bound) {
            return NOT_BOUND;
        }
        subscriptions.put(packageName + "#" + info.getSubscribeId(), discoveryCallback);
        try {
            discoveryCallback.onDiscoverySuccess(info.getSubscribeId());
        } catch (RemoteException e) {
            subscriptions.remove(packageName + "#" + info.getSubscribeId());
            return NOT_BOUND;
        }
        return SUCCESS;
    }

    public int stopDiscovery(String packageName, int subscribeId) {
        return subscriptions.remove(packageName + "#" + subscribeId) == null ? NOT_SUBSCRIBED : SUCCESS;
    }
}
