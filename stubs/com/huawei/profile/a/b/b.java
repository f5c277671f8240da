// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// Client of the profile service: connects at once and runs the task handed to it.
package com.huawei.profile.a.b;

import android.content.Context;

public class b {
    private static b instance;

    final a_2 service = new a_2();

    // get the client
    public static synchronized b a(Context context) {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    // run a task once connected
    public static void a(Runnable task) {
        task.run();
    }
}
