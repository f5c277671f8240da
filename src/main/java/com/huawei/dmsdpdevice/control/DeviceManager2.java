package com.huawei.dmsdpdevice.control;

import com.huawei.dmsdpdevice.ControllerCache;

public final class DeviceManager2 {
    public ControllerCache dmsdpService = new ControllerCache();

    private DeviceManager2() {

    }

    /**
     * Holder creates the single instance on the first getInstance call.
     */
    public static final class DeviceManagerHolder {
        private static final DeviceManager2 INSTANCE = new DeviceManager2();

        public static DeviceManager2 getInstance() {
            return INSTANCE;
        }
    }
}
