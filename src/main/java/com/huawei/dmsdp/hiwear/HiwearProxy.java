/*
 * Singleton capability with no start work: start only clears the pending-start entry and reports
 * status 204. Stop routes by service type, and any unlisted type returns -1 without touching the
 * controller.
 */
package com.huawei.dmsdp.hiwear;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.dfx.Plog;
import com.huawei.dmsdp.capability.CapabilityCallback;
import com.huawei.dmsdp.capability.DeviceCapability;
import com.huawei.dmsdp.capability.ServiceController;

import java.util.Map;

public final class HiwearProxy implements DeviceCapability {
    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static HiwearProxy instance = new HiwearProxy();

    private HiwearProxy() {
    }

    public static HiwearProxy getInstance() {
        return instance;
    }

    @Override
    public final int start(ServiceInfo serviceInfo, int flags, int from, Map devProtoCap, CapabilityCallback callback) {
        DmsdpLog.logDebug("DVHiwearProxy", "startHiwearService");
        Plog.debug(10031, "startHiwearService");
        // The starting entry is cleared before the status is sent, and start always returns 0
        // whatever the arguments.
        ServiceController.InstanceHolder.getInstance().removeStartingService(serviceInfo, 0);
        ServiceController.notifyServiceStatus(serviceInfo, 204);
        return 0;
    }

    @Override
    public final int stop(ServiceInfo serviceInfo, int unreg, int delaySec, CapabilityCallback callback) {
        int stopResult = -1;
        DmsdpLog.logDebug("DVHiwearProxy", "stopHiwearService");
        ServiceController controller = ServiceController.InstanceHolder.getInstance();
        switch (serviceInfo.serviceType) {
            case 2048:
                stopResult = VirtualSensorProxy.getInstance().stopService(serviceInfo);
                // On a nonzero result the changing entry stays in place and no status is sent; the
                // proxy's code is returned as is.
                if (stopResult==0){
                    controller.removeChangingService(serviceInfo, 0);
                    ServiceController.notifyServiceStatus(serviceInfo, 205);
                    return stopResult;
                }else{
                    return stopResult;
                }
            // These types make no stop call, so stopping only clears the changing entry, reports
            // status 205 and returns 0.
            case 4096:
            case 8192:
                controller.removeChangingService(serviceInfo, 0);
                ServiceController.notifyServiceStatus(serviceInfo, 205);
                return 0;
            default:
                return -1;
        }
    }
}
