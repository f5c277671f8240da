// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// Logs each client operation with its caller.
package com.huawei.profile.c;

import android.util.Log;

public final class a_2 {
    private a_2() {
    }

    public static void a(String operation, String caller) {
        Log.i("ProfileClient", operation + " called by " + caller);
    }
}
