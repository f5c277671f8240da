// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// Receives the changes of the subscribed profile entries.
package com.huawei.profile.service;

import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;
import com.huawei.profile.subscription.deviceinfo.a_2;

import java.util.List;

public abstract class AbstractSubscribeProfileListener {
    // a subscribed entry changed
    public abstract void a(SubscribeInfo subscribeInfo, List<? extends a_2> changes);
}
