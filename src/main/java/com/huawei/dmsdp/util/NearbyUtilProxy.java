package com.huawei.dmsdp.util;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.NearbyAdapterProvider;
import com.huawei.dmsdp.manage.DeviceManager;

import java.util.Map;

/**
 * Implement NearbyAdapterProvider.
 *
 */
public final class NearbyUtilProxy extends NearbyAdapterProvider {
    /**
     * Handles the death of the nearby adapter binder by disconnecting the first connected device.
     */
    @Override
    public void onAdapterReleased() {
        DmsdpLog.logError("NearbyUtilProxy", "handle nearby adapter binder died");
        Map<String, InnerDMSDPDevice> connectedDevices =
                DeviceManager.getInstance().connectedDevices;
        // Only the first entry in the map's iteration order is disconnected; others stay in the
        // map untouched.
        if (!connectedDevices.isEmpty()) {
            Map.Entry<String, InnerDMSDPDevice> entry = connectedDevices.entrySet().iterator().next();
            DeviceManager.getInstance()
                    .sendDisconnectType(entry.getValue(), 3);
        }
    }

    /**
     * Private so the holder's instance is the only one.
     */
    private NearbyUtilProxy() {}

    /**
     * Construct a proxy's instance.
     */
    public static final class InstanceHolder {
        /**
         * Created when InstanceHolder is first accessed; the JVM's class initialisation makes this
         * single creation thread-safe.
         */
        private static final NearbyUtilProxy INSTANCE = new NearbyUtilProxy();

        /**
         * Get a proxy's instance.
         *
         * @return NearbyUtilProxy
         */
        public static NearbyUtilProxy getInstance() {
            return INSTANCE;
        }
    }
}
