// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// The subscription service: keeps the subscriptions with their listeners.
package com.huawei.profile.a.b;

import android.os.Bundle;

import com.huawei.profile.service.AbstractSubscribeProfileListener;
import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class a_2 {
    private final Map<SubscribeInfo, AbstractSubscribeProfileListener> subscriptions = new ConcurrentHashMap<>();

    // subscribe
    public void a(List<SubscribeInfo> infos, AbstractSubscribeProfileListener listener, Bundle extOptions) {
        for (SubscribeInfo info : infos) {
            subscriptions.put(info, listener);
        }
    }

    public Map<SubscribeInfo, AbstractSubscribeProfileListener> getSubscriptions() {
        return subscriptions;
    }
}
