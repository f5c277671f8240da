// Stand-in for the soft bus SDK's com.huawei.hwddmp.client.DiscoverManager (client of the soft bus
// discovery service). Binding connects at once. A subscription is kept per package and id and
// reported started. The devices on the network are the ones the host's part puts through
// setOnNetwork, each a node of the bus under its network id (DeviceManager answers the udid it
// broadcasts as its id): a subscription finds each device with an address on its medium (BLE, or
// COAP for LAN and COAP addresses) as it starts, and a running one each device put later.
package com.huawei.hwddmp.client;

import android.content.Context;
import android.os.RemoteException;

import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;
import com.huawei.hwddmp.discover.ExchangeMedium;
import com.huawei.hwddmp.discover.IDiscoveryCallback;
import com.huawei.hwddmp.discover.SubscribeInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DiscoverManager {
    private static final int SUCCESS = 0;

    private static final int NOT_BOUND = -1;

    private static final int NOT_SUBSCRIBED = -2;

    // the devices on the network by network id
    private static final Map<String, DeviceInfo> NODES = new ConcurrentHashMap<>();

    // the bus's subscriptions by package and id: what each subscribed to and its callback
    private static final Map<String, Object[]> SUBSCRIPTIONS = new ConcurrentHashMap<>();

    private final ServiceConnectionCallBack callback;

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
        String key = packageName + "#" + info.getSubscribeId();
        SUBSCRIPTIONS.put(key, new Object[] {info, discoveryCallback});
        try {
            discoveryCallback.onDiscoverySuccess(info.getSubscribeId());
            for (DeviceInfo device : NODES.values()) {
                report(info, discoveryCallback, device);
            }
        } catch (RemoteException e) {
            SUBSCRIPTIONS.remove(key);
            return NOT_BOUND;
        }
        return SUCCESS;
    }

    public int stopDiscovery(String packageName, int subscribeId) {
        return SUBSCRIPTIONS.remove(packageName + "#" + subscribeId) == null ? NOT_SUBSCRIBED : SUCCESS;
    }

    /**
     * The host's part: a device joins the network under its network id (or leaves it); the running
     * subscriptions on one of its media find it.
     */
    public static void setOnNetwork(String networkId, DeviceInfo device, boolean online) {
        if (!online) {
            NODES.remove(networkId);
            return;
        }
        NODES.put(networkId, device);
        for (Object[] subscription : SUBSCRIPTIONS.values()) {
            try {
                report((SubscribeInfo) subscription[0], (IDiscoveryCallback) subscription[1], device);
            } catch (RemoteException e) {
                SUBSCRIPTIONS.values().remove(subscription);
            }
        }
    }

    // the udid of a node on the network, "" for none
    static String udidOf(String networkId) {
        DeviceInfo device = networkId == null ? null : NODES.get(networkId);
        return device == null ? "" : device.getDevIdHash();
    }

    // each subscriber gets its own copy, as from the bus's process
    private static void report(SubscribeInfo info, IDiscoveryCallback callback, DeviceInfo device)
            throws RemoteException {
        boolean bleSubscription = info.getExchangeMedium() == ExchangeMedium.BLE;
        for (ConnectAddr addr : device.getConnectAddrs()) {
            if ((addr.getConnectType() == ConnectType.BLE) == bleSubscription) {
                callback.onDeviceFound(device.clone());
                return;
            }
        }
    }
}
