/*
 * Reads two pieces of system state through a Context: the global provisioning setting and whether
 * a package offers a Home activity. Both return false instead of throwing when the setting cannot
 * be read or the package manager is absent.
 */
package com.huawei.dmsdp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.huawei.common.util.DmsdpLog;

import java.util.List;

/** Provides device provisioning and Home app state helpers. */
public final class SystemStateUtils {

    /** Returns whether device provisioning has completed. */
    public static boolean isDeviceProvisioned(Context context) {
        int result = 0;
        try {
            // The default 0 covers a missing setting, and a SecurityException also leaves 0, so
            // both read as not provisioned.
            result = Settings.Global.getInt(context.getContentResolver(), "device_provisioned", 0);
        } catch (SecurityException e) {
            DmsdpLog.logError("DisplayUtils", "return isDeviceProvsioned error");
        }

        // 1= provisioned, 0= not provisioned;
        return result == 1;
    }

    /** Returns whether a Home app from the given package is installed. */
    public static boolean isHomeAppInstalled(Context context, String packageName) {
        // A null packageName clears the package restriction in setPackage, so any installed Home
        // app then counts.
        Intent intent =
                new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setPackage(packageName);
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            DmsdpLog.logError("DisplayUtils", "packageManager is null");
            return false;
        }
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        return list != null && list.size() > 0;
    }
}
