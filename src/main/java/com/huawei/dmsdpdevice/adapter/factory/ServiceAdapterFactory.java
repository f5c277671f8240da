/*
 * Lazily creates one shared service adapter by reflection and picks the implementation from the
 * same UtilAgent feature checks the controller factory uses. The synchronized getter caches the
 * first successful instance in a static field and returns it on every later call. If the class
 * cannot be loaded or instantiated, or the object is not a ServiceAdapterInterface, it logs an
 * error and returns null, leaving the cache empty so a later call retries.
 */
package com.huawei.dmsdpdevice.adapter.factory;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.adapter.ServiceAdapterInterface;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;

/**
 * ServiceAdapterFactory
 */
public class ServiceAdapterFactory {
    private static final String TAG = "ServiceAdapterFactory";
    private static final String CAR_CLASS_NAME = "com.huawei.dmsdpdevice.adapter.CarServiceAdapter";
    private static final String PHONE_CLASS_NAME = "com.huawei.dmsdpdevice.adapter.PhoneServiceAdapter";
    private static final String EMPTY_CLASS_NAME = "com.huawei.dmsdpdevice.adapter.EmptyServiceAdapter";
    private static final String PAD_CLASS_NAME = "com.huawei.dmsdpdevice.adapter.PadServiceAdapter";
    /**
     * Stays null until a creation succeeds and is guarded by the class lock of the synchronized
     * getter.
     */
    private static ServiceAdapterInterface serviceAdapter;

    /**
     * getServiceAdapter
     *
     * @return ServiceAdapterInterface
     */
    public static synchronized ServiceAdapterInterface getServiceAdapter() {
        if (serviceAdapter != null) {
            return serviceAdapter;
        }

        try {
            String serviceAdapterName = getServiceAdapterName();
            DmsdpLog.logInfo(TAG, "getServiceAdapter:" + serviceAdapterName);
            // Relies on an accessible no-argument constructor. Reflection failures are caught
            // below, and the method still returns the cached value, which is null here.
            Object adapter = Class.forName(serviceAdapterName).newInstance();
            if (adapter instanceof ServiceAdapterInterface) {
                serviceAdapter = (ServiceAdapterInterface) adapter;
            }
            if (serviceAdapter == null) {
                DmsdpLog.logError(TAG, "getServiceAdapter failed");
            }
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            DmsdpLog.logError(TAG, "getServiceAdapter exception");
        }
        return serviceAdapter;
    }

    /**
     * Priority order is camera sharing, then low power, then multi-screen, then the empty adapter.
     * With all three checks true, the result is PHONE_CLASS_NAME.
     */
    private static String getServiceAdapterName() {
        if (UtilAgent.isCameraSharingAllowed()) {
            return PHONE_CLASS_NAME;
        } else if (UtilAgent.isLowPowerEnabled()) {
            return PAD_CLASS_NAME;
        } else if (UtilAgent.isMultiScreenEnabled()) {
            return CAR_CLASS_NAME;
        }
        return EMPTY_CLASS_NAME;
    }
}
