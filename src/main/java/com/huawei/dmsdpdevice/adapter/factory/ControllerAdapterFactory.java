/*
 * Lazily creates one shared controller adapter by reflection and picks its class from the device
 * feature checks in UtilAgent. getControllerAdapter is synchronized and caches the first instance
 * it creates in a static field, so later calls return that object without checking the features
 * again. If loading or instantiating fails, or the object does not implement
 * ControllerAdapterInterface, it logs an error and returns null. The field then stays null, so the
 * next call tries again.
 */
package com.huawei.dmsdpdevice.adapter.factory;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.adapter.ControllerAdapterInterface;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;

/**
 * ControllerAdapterFactory
 */
public class ControllerAdapterFactory {
    private static final String TAG = "ControllerAdapterFactory";
    private static final String CAR_CLASS_NAME = "com.huawei.dmsdpdevice.adapter.CarControllerAdapter";
    private static final String PHONE_CLASS_NAME = "com.huawei.dmsdpdevice.adapter.PhoneControllerAdapter";
    private static final String EMPTY_CLASS_NAME = "com.huawei.dmsdpdevice.adapter.EmptyControllerAdapter";
    private static final String PAD_CLASS_NAME = "com.huawei.dmsdpdevice.adapter.PadControllerAdapter";
    /**
     * Cached adapter. It stays null until a creation succeeds and is read and written only inside
     * the synchronized getter.
     */
    private static ControllerAdapterInterface controllerAdapter;

    /**
     * getControllerAdapter
     *
     * @return ControllerAdapterInterface
     */
    public static synchronized ControllerAdapterInterface getControllerAdapter() {
        if (controllerAdapter != null) {
            return controllerAdapter;
        }
        try {
            String controllerAdapterName = getControllerAdapterName();
            DmsdpLog.logInfo(TAG, "getControllerAdapter:" + controllerAdapterName);
            // Needs an accessible no-argument constructor. A missing class, an inaccessible
            // constructor or a failed instantiation is caught below and leaves the field null.
            Object adapter = Class.forName(controllerAdapterName).newInstance();
            // An object of any other type is dropped, and the null check below reports it.
            if (adapter instanceof ControllerAdapterInterface) {
                controllerAdapter = (ControllerAdapterInterface) adapter;
            }
            if (controllerAdapter == null) {
                DmsdpLog.logError(TAG, "getControllerAdapter failed");
            }
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            DmsdpLog.logError(TAG, "getControllerAdapter exception");
        }
        return controllerAdapter;
    }

    /**
     * Checks run in a fixed priority order. For example, if camera sharing is off but low power
     * and multi-screen are both on, PAD_CLASS_NAME wins. EMPTY_CLASS_NAME is the fallback when no
     * check is true.
     */
    private static String getControllerAdapterName() {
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
