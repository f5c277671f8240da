/*
 * Decides whether a caller may use this service. A UID counted as system or phone passes at once.
 * Any other caller must pass two checks: its package is signed like the DMSDP package, and it is
 * on the allow list. The two checkPermission overloads differ only in which UID feeds the system
 * check and where the package name comes from.
 */
package com.huawei.dmsdp.util.permission;

import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;
import android.util.ArrayMap;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;

/**
 * Permission verify.
 *
 */
public final class LocalPermission {
    /**
     * Any package name with an entry in this map passes checkWhiteList before the hard-coded names
     * are compared.
     */
    private static final ArrayMap<String, Integer> appUids = new ArrayMap<>();

    private static boolean isSystemAppUid(int uid) {
        // Android UIDs are userId * 100000 + appId, so this matches app id 1000 in any user; for
        // example 1001000 gives 1000 and passes.
        return uid % 100000 == 1000;
    }

    /**
     * checkPermission
     *
     * @param pkgName packageName
     * @return Boolean
     */
    public static boolean checkPermission(String pkgName) {
        DmsdpLog.logDebug("LocalPermission", "checkPermission " + pkgName);
        // Passing -1 makes checkSystemApp test the Binder calling UID, while the signature and
        // allow-list checks use pkgName. The || short-circuits, so the allow list is not consulted
        // once the signature check fails.
        if (!checkSystemApp(-1)) {
            if (!checkSignatures2(pkgName) || !checkWhiteList(pkgName)) {
                DmsdpLog.logError("LocalPermission", "checkPermission, unknown application");
                return false;
            }
        }
        return true;
    }

    /**
     * check permission.
     *
     * @param uid uid info.
     * @return true for a system app or a signed, white-listed app.
     */
    public static boolean checkPermission(int uid) {
        DmsdpLog.logDebug("LocalPermission", "checkPermission " + uid);
        PackageManager manager = DmsdpUtils.getContext().getPackageManager();
        // For a UID in a shared user, getNameForUid returns the form sharedUserId:uid, which is
        // why allow-list entries such as android.uid.system:1000 exist.
        String pkgName = manager.getNameForUid(uid);
        if (!checkSystemApp(uid)) {
            if (!checkSignatures2(pkgName) || !checkWhiteList(pkgName)) {
                DmsdpLog.logError("LocalPermission", "checkPermission, unknown application");
                return false;
            }
        }
        return true;
    }

    /**
     * check system app.
     *
     * @param uid uid info.
     * @return true for system app.
     */
    public static boolean checkSystemApp(int uid) {
        // -1 is a sentinel for the current Binder caller; outside an incoming transaction
        // Binder.getCallingUid() returns this process's own UID.
        if (uid == -1) {
            uid = Binder.getCallingUid();
        }
        DmsdpLog.logDebug("LocalPermission", "checkSystemApp " + uid);
        if (uid != Process.SYSTEM_UID && uid != Process.PHONE_UID && !isSystemAppUid(uid)) {
            DmsdpLog.logError("LocalPermission", "checkSystemApp false");
            return false;
        }
        return true;
    }

    /**
     * check signatures.
     *
     * @param packageName packname.
     * @return true check pass.
     */
    public static boolean checkSignatures2(String packageName) {
        DmsdpLog.logDebug("LocalPermission", "checkSignatures " + packageName);
        PackageManager manager = DmsdpUtils.getContext().getPackageManager();
        // checkSignatures yields SIGNATURE_MATCH only when both packages are installed and their
        // signatures match; an unknown package returns another code and fails here.
        if (PackageManager.SIGNATURE_MATCH
            == manager.checkSignatures(packageName, DmsdpUtils.getDmsdpPackageName())) {
            return true;
        }
        DmsdpLog.logError("LocalPermission", "checkSignatures false");
        return false;
    }

    /**
     * check white list.
     *
     * @param pkgName packname.
     * @return true check pass.
     */
    public static boolean checkWhiteList(String pkgName) {
        DmsdpLog.logDebug("LocalPermission", "checkWhiteList " + pkgName);
        if (appUids.get(pkgName) != null) {
            return true;
        }

        boolean black;
        // Exact, case-sensitive comparisons written as constant.equals(pkgName), so a null name
        // matches none of them and is rejected.
        black = "com.huawei.dmsdp".equals(pkgName)
            || "android.uid.system:1000".equals(pkgName)
            || "com.huawei.hicar".equals(pkgName)
            || "com.huawei.dmsdptest".equals(pkgName)
            || "com.huawei.plrdtest.dmsdptest".equals(pkgName)
            || "com.huawei.pcassistant".equals(pkgName)
            || "com.huawei.hwvoipservice".equals(pkgName)
            || "android.uid.phone:1001".equals(pkgName)
            || "com.huawei.controlcenter".equals(pkgName)
            || "com.huawei.paddsde".equals(pkgName);
        if (black) {
            return true;
        }

        DmsdpLog.logError("LocalPermission", "checkWhiteList false");
        return false;
    }
}
