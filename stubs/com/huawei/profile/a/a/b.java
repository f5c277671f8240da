// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// Hears whether the profile client connected to the profile service.
package com.huawei.profile.a.a;

public interface b {
    // connected
    void a();

    // disconnected
    void b();
}
