// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// A subscription to one characteristic (key) of one service; built through b().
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
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private final List<SubscribeInfo> infos = new ArrayList<>();

        // start a new entry
        public Builder a() {
            infos.add(new SubscribeInfo());
            return this;
        }

        // service id of the current entry
        public Builder a(String serviceId) {
            infos.get(infos.size() - 1).serviceId = serviceId;
            return this;
        }

        // characteristic of the current entry
        public Builder b(String key) {
            infos.get(infos.size() - 1).key = key;
            return this;
        }

        // build
        public List<SubscribeInfo> b() {
            return infos;
        }
    }
}
