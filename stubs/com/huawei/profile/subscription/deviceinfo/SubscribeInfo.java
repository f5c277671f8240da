// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// A subscription to one characteristic (key) of one service, or to a device (DeviceSubscribeInfo);
// built through b().
package com.huawei.profile.subscription.deviceinfo;

import java.util.ArrayList;
import java.util.List;

public class SubscribeInfo {
    private String serviceId;
    private String key;

    // the subscribed characteristic
    public String a() {
        return key;
    }

    public String getServiceId() {
        return serviceId;
    }

    // builder
    public static a_2 b() {
        return new a_2();
    }

    public static class a_2 {
        // the entries built so far
        public final List<SubscribeInfo> a = new ArrayList<>();

        // start a new entry
        public a_2 a() {
            a.add(new SubscribeInfo());
            return this;
        }

        // service id of the current entry
        public a_2 a(String serviceId) {
            a.get(a.size() - 1).serviceId = serviceId;
            return this;
        }

        // characteristic of the current entry
        public a_2 b(String key) {
            a.get(a.size() - 1).key = key;
            return this;
        }

        // build
        public List<SubscribeInfo> b() {
            return a;
        }
    }
}
