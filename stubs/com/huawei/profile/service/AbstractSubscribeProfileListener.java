// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// Receives the changes of the subscribed profile entries; a service the profile service binds.
package com.huawei.profile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;
import com.huawei.profile.subscription.deviceinfo.a_2;

import java.util.List;

public abstract class AbstractSubscribeProfileListener extends Service {
    // a subscribed entry changed
    public abstract void a(SubscribeInfo subscribeInfo, List<? extends a_2> changes);

    // the profile store here calls a() in process, so no binder is handed out
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
