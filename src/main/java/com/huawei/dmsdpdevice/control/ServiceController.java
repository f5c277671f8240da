/*
 * Holds one ServiceController for the whole process, reached through Holder.getInstance. Its
 * public, non-final moduleControllers cache is shared by every caller, and any caller can read or
 * replace it.
 */
package com.huawei.dmsdpdevice.control;

import com.huawei.dmsdpdevice.ControllerCache;

public final class ServiceController {
    public ControllerCache moduleControllers = new ControllerCache();

    private ServiceController() {

    }

    /**
     * Holder creates the single instance on the first getInstance call.
     */
    public static final class Holder {
        private static final ServiceController INSTANCE = new ServiceController();

        public static ServiceController getInstance() {
            return INSTANCE;
        }
    }
}
