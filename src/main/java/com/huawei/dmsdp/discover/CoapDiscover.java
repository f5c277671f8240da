/*
 * Reports and stops CoAP discovery by reading and clearing the discoverRunning flag held in
 * CoapUtil. This class never starts discovery itself; startup happens through the same coapUtil
 * object's startDiscover, which DiscoverManagerProxy calls for message 6.
 */
package com.huawei.dmsdp.discover;

import com.huawei.common.discover.DiscoverStateCallback;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.coap.CoapUtil;

/**
 * Device discovery over CoAP, backed by CoapUtil.
 */
public final class CoapDiscover implements DiscoverStateCallback {
    CoapUtil coapUtil;

    private static CoapDiscover instance = null;

    private CoapDiscover() {
        coapUtil = CoapUtil.getInstance();
    }

    /**
     * Created lazily. The synchronized method keeps two threads from building separate instances.
     */
    public static synchronized CoapDiscover getInstance() {
        if (instance == null) {
            instance = new CoapDiscover();
        }
        return instance;
    }

    /**
     * @see DiscoverStateCallback#release()
     */
    @Override
    public void release() {
        DmsdpLog.logDebug("PROXY_CoapUtil", "stopDiscover");
        // Stopping only clears the shared flag. Whatever CoapUtil is running reads that flag to
        // notice the stop.
        coapUtil.discoverRunning = false;
    }

    /**
     * @see DiscoverStateCallback#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        DmsdpLog.logDebug("PROXY_CoapUtil", "is Coap DiscoverRunning:" + coapUtil.discoverRunning);
        return coapUtil.discoverRunning;
    }
}
