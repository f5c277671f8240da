/*
 * Reaches the platform's DistributedPermissionManager through reflection, with no compile-time
 * reference to that class, and marks a permission as in use or no longer in use for a given app.
 * Start and stop each look up the class, fetch its instance through the static getDefault, then
 * invoke a method taking two Strings. These lookups are repeated on every call. Reflective
 * failures are logged and swallowed, so callers get no signal that a call had no effect.
 * callingAppInfo is one process-wide slot that holds the last value set and is null until first
 * set.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DpmsUtil {
    private static final String TAG = "DpmsUtil";
    private static String callingAppInfo;

    /**
     * 通过反射调用 DistributedPermissionManager.startUsingPermission
     *
     * @param permissionName permissionName
     * @param appInfo appInfo
     */
    public static void startUsingPermission(String permissionName, String appInfo) {
        // The null checks come before isEmpty, so short-circuiting avoids a NullPointerException.
        // A null or empty name or app info returns silently without touching the manager.
        if (permissionName == null
                || appInfo == null
                || permissionName.isEmpty()
                || appInfo.isEmpty()) {
            return;
        }
        try {
            Class<?> dpmsClass = Class.forName("com.huawei.security.dpermission.DistributedPermissionManager");
            Method getDefault = dpmsClass.getDeclaredMethod("getDefault");
            // getDefault is static, so invoke takes null as the receiver. getDeclaredMethod finds
            // it only if it is declared on this exact class, while getMethod below also finds
            // public inherited methods.
            Object distributePermissionManager = getDefault.invoke(null);
            Method startUsingPermission = dpmsClass.getMethod("startUsingPermission", String.class, String.class);
            startUsingPermission.invoke(distributePermissionManager, permissionName, appInfo);
        } catch (ClassNotFoundException | NoSuchMethodException
                | IllegalAccessException | InvocationTargetException exception) {
            // Only a fixed message is logged and the exception is dropped. Unchecked exceptions
            // raised by reflection itself are not caught here and reach the caller.
            HwLog.e(TAG, "startUsingPermission error.");
        }
    }

    /**
     * 通过反射调用 DistributedPermissionManager.stopUsingPermission
     *
     * @param permissionName permissionName
     * @param appInfo appInfo
     */
    public static void stopUsingPermission(String permissionName, String appInfo) {
        // Uses the same guard and lookup sequence as startUsingPermission; the two differ only in
        // the method name invoked.
        if (permissionName == null || appInfo == null || permissionName.isEmpty() || appInfo.isEmpty()) {
            return;
        }
        try {
            Class<?> dpmsClass = Class.forName("com.huawei.security.dpermission.DistributedPermissionManager");
            Method getDefault = dpmsClass.getDeclaredMethod("getDefault");
            Object distributePermissionManager = getDefault.invoke(null);
            Method stopUsingPermission = dpmsClass.getMethod("stopUsingPermission", String.class, String.class);
            stopUsingPermission.invoke(distributePermissionManager, permissionName, appInfo);
        } catch (ClassNotFoundException | NoSuchMethodException
                | IllegalAccessException | InvocationTargetException exception) {
            HwLog.e(TAG, "stopUsingPermission error.");
        }
    }

    public static String getCallingAppInfo() {
        return callingAppInfo;
    }

    public static void setCallingAppInfo(String callingAppInfo) {
        DpmsUtil.callingAppInfo = callingAppInfo;
    }
}
