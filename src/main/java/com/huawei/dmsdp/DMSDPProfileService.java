/*
 * Listens for device profile changes and, for each entry whose b() value is 2, removes that device
 * from local trust and auth state. For each such device it deletes the trust peer in
 * GroupAuthProxy, removes the device from NormalAuthManager2, and deletes its "dmsdp" entry
 * through ProfileOperator, in that order. onCreate makes sure DmsdpUtils has a context before the
 * superclass starts.
 */
package com.huawei.dmsdp;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.auth.GroupAuthProxy;
import com.huawei.dmsdp.auth.NormalAuthManager2;
import com.huawei.dmsdp.profile.ProfileOperator;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.profile.service.AbstractSubscribeProfileListener;
import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;
import com.huawei.profile.subscription.deviceinfo.a_2;

import java.util.List;

/**
 * Profile服务
 *
 */
public class DMSDPProfileService extends AbstractSubscribeProfileListener {
    private static final String TAG = "PROXY_ProfileService";

    @Override
    public void onCreate() {
        DmsdpLog.logInfo(TAG, "DMSDPProfileService create");
        // An existing context is kept. The application context is set only when none is present,
        // and before super.onCreate runs.
        if (DmsdpUtils.getContext() == null) {
            DmsdpUtils.setContext(getApplicationContext());
        }
        super.onCreate();
    }

    @Override
    public final void a(SubscribeInfo subscribeInfo, List<? extends a_2> deviceProfileChangeList) {
        DmsdpLog.logInfo(TAG, "device info changed, deviceProfileChangeList size = "
                + deviceProfileChangeList.size());
        for (a_2 deviceProfileChange : deviceProfileChangeList) {
            DmsdpLog.logInfo(TAG, "device info changed, optype = " + deviceProfileChange.b());
            // 2: 设备被移除
            if (deviceProfileChange.b() == 2) {
                String deviceId = deviceProfileChange.a();
                DmsdpLog.logInfo(TAG, "remove auth device, device id: "
                        + DmsdpUtils.maskSensitive(deviceId));
                // The device id from a() is used as the key for all three removals.
                GroupAuthProxy.getInstance().deleteTrustPeer(deviceId);
                NormalAuthManager2.getInstance().removeDevice(deviceId);
                ProfileOperator profileOperator = ProfileOperator.getInstance();
                profileOperator.deleteDevice(deviceId, "dmsdp");
                DmsdpLog.logInfo(TAG, "remove auth device, end");
            }
        }
    }
}
