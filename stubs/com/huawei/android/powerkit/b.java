// Stand-in for the obfuscated PowerKit SDK's connection listener (com.huawei.android.powerkit.b).
package com.huawei.android.powerkit;

public interface b {
    // service disconnected
    void a();

    // service connected
    void b();
}
