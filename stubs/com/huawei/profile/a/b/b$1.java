// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// The task that hands the connected service to a callback.
package com.huawei.profile.a.b;

import com.huawei.profile.b.a_2;

public class b$1 implements Runnable {
    private final b client;
    private final a_2<com.huawei.profile.a.b.a_2> callback;

    public b$1(b client, a_2<com.huawei.profile.a.b.a_2> callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.a(client.service);
    }
}
