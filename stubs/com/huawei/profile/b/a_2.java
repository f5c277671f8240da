// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// Callback handed the connected service.
package com.huawei.profile.b;

public interface a_2<T> {
    void a(T service);
}
