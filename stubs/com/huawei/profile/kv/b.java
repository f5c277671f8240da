// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// Opens the key-value store that holds the profiles.
package com.huawei.profile.kv;

import android.content.Context;

public class b {
    private static final d store = new d();

    // open the store for a caller
    public c a(Context context, String packageName, int mode) {
        return store;
    }
}
