package com.huawei.dmsdpdevice.coap;

import com.huawei.common.util.DmsdpLog;

/**
 * Lazily created singleton; every public entry point is synchronized, either on the class or on
 * the instance.
 */
public final class CoapUtil {
    /**
     * The coap tool class is a singleton, so the instance of the tool class is maintained here.
     */
    private static CoapUtil instance = null;

    /**
     * Private coap tool class construction method
     */
    private CoapUtil() {
        DmsdpLog.logDebug("COMMON_CoapUtil", "CoapUtil not implement");
    }

    /**
     * Get coap util instance
     *
     * @return CoapUtil
     */
    public static synchronized CoapUtil getInstance() {
        // Because getInstance is synchronized, concurrent first calls still create only one
        // instance.
        if (instance == null) {
            instance = new CoapUtil();
        }
        return instance;
    }

    /**
     * Start scanning coap
     *
     * @return boolean
     */
    public synchronized boolean startScan() {
        DmsdpLog.logDebug("COMMON_CoapUtil", "startScan not implement");
        return false;
    }

    public synchronized void stopScan() {
        DmsdpLog.logDebug("COMMON_CoapUtil", "stopScan not implement");
    }
}
