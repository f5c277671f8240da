// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// The profile client: connects to the profile store, puts and queries device profiles, and keeps
// the subscriptions with their listeners, which hear of the changes of their device or
// characteristic.
package com.huawei.profile.a.b;

import android.content.Context;
import android.os.Bundle;

import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.service.AbstractSubscribeProfileListener;
import com.huawei.profile.subscription.deviceinfo.DeviceSubscribeInfo;
import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class a_2 {
    private static final Map<SubscribeInfo, AbstractSubscribeProfileListener> subscriptions = new ConcurrentHashMap<>();

    // store mode, store opener, caller package, caller name, profile version, context
    public int b;
    public final com.huawei.profile.kv.b c = new com.huawei.profile.kv.b();
    public String d;
    public String g;
    public String h = "1";
    public Context i;

    public a_2() {
    }

    public a_2(Context context) {
        this.i = context;
        this.d = context == null ? null : context.getPackageName();
        this.g = this.d;
    }

    // connect: the store is in this process, so the listener hears of the connection at once
    public boolean a(com.huawei.profile.a.a.b listener) {
        listener.a();
        return true;
    }

    // disconnect
    public void a() {
    }

    // data source of the domains, -1 when none is named
    public static int a(List<String> domains) {
        return domains == null || domains.isEmpty() ? -1 : 0;
    }

    // the store must be open
    public static void a(com.huawei.profile.kv.c store) {
        if (store == null) {
            throw new IllegalStateException("profile store is not open");
        }
    }

    // size of a result for the log
    public static String a(Collection<?> result) {
        return result == null ? "null" : String.valueOf(result.size());
    }

    // put a device profile
    public boolean a(DeviceProfile profile) {
        return c.a(i, d, b).a(g, profile);
    }

    // device profiles of one type in the given domains
    public List<DeviceProfile> a(String type, List<String> domains) {
        List<DeviceProfile> result = new ArrayList<>();
        for (DeviceProfile profile : c.a(i, d, b).a(g, a(domains))) {
            if (type.equals(profile.a()) && domains.contains(profile.b())) {
                result.add(profile);
            }
        }
        return result;
    }

    // subscribe
    public Boolean a(List<SubscribeInfo> infos, AbstractSubscribeProfileListener listener, Bundle extOptions) {
        for (SubscribeInfo info : infos) {
            subscriptions.put(info, listener);
        }
        return true;
    }

    // tells the subscribers of a device that its profile changed (op 2: removed)
    public static void notifyDeviceChange(String deviceId, int op) {
        notify(info -> info instanceof DeviceSubscribeInfo
            && deviceId.equals(((DeviceSubscribeInfo) info).getDeviceId()), deviceId, op);
    }

    // tells the subscribers of a characteristic of a service that it changed (op 1: changed)
    public static void notifyCharacteristicChange(String deviceId, String serviceId, String key) {
        notify(info -> !(info instanceof DeviceSubscribeInfo) && serviceId.equals(info.getServiceId())
            && key.equals(info.a()), deviceId, 1);
    }

    private static void notify(Predicate<SubscribeInfo> changed, String deviceId, int op) {
        for (Map.Entry<SubscribeInfo, AbstractSubscribeProfileListener> entry : subscriptions.entrySet()) {
            if (changed.test(entry.getKey())) {
                entry.getValue().a(entry.getKey(), Collections.singletonList(
                        new com.huawei.profile.subscription.deviceinfo.a_2(deviceId, op)));
            }
        }
    }

    public Map<SubscribeInfo, AbstractSubscribeProfileListener> getSubscriptions() {
        return subscriptions;
    }
}
