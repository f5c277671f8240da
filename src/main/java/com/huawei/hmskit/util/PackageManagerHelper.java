/*
 * Asks the PackageManager whether a package is installed and enabled, and for its version code,
 * treating a null name like a missing package.
 */
package com.huawei.hmskit.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * State and version of an installed package
 */
public final class PackageManagerHelper {
    private final PackageManager packageManager;

    public PackageManagerHelper(Context context) {
        packageManager = context.getPackageManager();
    }

    public PackageStates getPackageStates(String packageName) {
        // A null name returns at once, without querying the PackageManager.
        if (packageName == null) {
            return PackageStates.NOT_INSTALLED;
        }
        try {
            // Flags 0 fetch the plain ApplicationInfo, whose enabled field decides between ENABLED
            // and DISABLED.
            return packageManager.getApplicationInfo(packageName, 0).enabled
                    ? PackageStates.ENABLED : PackageStates.DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException means that the package is absent.
            return PackageStates.NOT_INSTALLED;
        }
    }

    /**
     * @return the version code, 0 when the package is not installed
     */
    public int getPackageVersionCode(String packageName) {
        if (packageName == null) {
            return 0;
        }
        try {
            return packageManager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public enum PackageStates {
        ENABLED,
        DISABLED,
        NOT_INSTALLED
    }
}
