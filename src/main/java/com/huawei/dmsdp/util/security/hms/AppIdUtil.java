/*
 * Looks up an app's numeric app id from its package meta-data, checks that a package is installed
 * and passes a signature check, and sends a result code to a remote callback chosen by uid.
 * getAppIdByUid maps a uid to a package name and passes it to readAppIdFromMeta, which reads the
 * meta-data entry either as a string parsed by parseAppId or as an int. Each failure path in the
 * lookup yields 0, which onAppBindFinish treats as no app id.
 */
package com.huawei.dmsdp.util.security.hms;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.permission.LocalPermission;
import com.huawei.dmsdpsdk.localapp.IDeviceCallback;

import java.util.concurrent.ConcurrentHashMap;

public final class AppIdUtil {
    private static final String TAG = "DMSDP_CommonUtil";

    /**
     * Sends errorCode to the callback stored for uid. A null map or a missing entry does nothing,
     * and a RemoteException from a client that has gone away is logged and swallowed so the caller
     * carries on.
     */
    public static void notifyCallback(int errorCode, ConcurrentHashMap<Integer,
            IDeviceCallback> map, int uid) {
        if (map != null) {
            IDeviceCallback callback = map.get(uid);
            if (callback != null) {
                try {
                    callback.checkPermissionOnCallback(errorCode);
                } catch (RemoteException e) {
                    DmsdpLog.logError(TAG, "Callback for uid remoteException");
                }
            }
        }
    }

    public static int getAppIdByUid(int uid) {
        PackageManager pm = DmsdpUtils.getContext().getPackageManager();
        // The name for the uid is passed straight on to the meta-data lookup, which needs a
        // package name.
        String packageName = pm.getNameForUid(uid);
        return readAppIdFromMeta(packageName);
    }

    private static int readAppIdFromMeta(String packageName) {
        // Stays 0 whenever the package, its meta-data or a usable app id entry is missing.
        int appID = 0;
        try {
            PackageManager packageManager = DmsdpUtils.getContext().getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                String appIDStr = info.metaData.getString("com.huawei.hms.client.appid");
                // The entry may be stored as a string or as an int. getString returns null for an
                // int value, so the code falls back to getInt, which returns 0 when the key is
                // absent.
                if (appIDStr == null) {
                    appID = info.metaData.getInt("com.huawei.hms.client.appid");
                } else {
                    appID = parseAppId(appIDStr);
                }
                DmsdpLog.logDebug(TAG, "after parse appID=" + appID);
            }
        } catch (PackageManager.NameNotFoundException e) {
            DmsdpLog.logError(TAG, packageName + " doesn't have meta data." +
                    e.getLocalizedMessage());
        }
        return appID;
    }

    /**
     * Returns true only when the package manager resolves the package and
     * LocalPermission.checkSignatures2 accepts it. The getApplicationInfo result is discarded; the
     * call only serves to raise NameNotFoundException for a package that is not installed.
     */
    public static boolean isAppInstalledAndSigned(String packageName) {
        DmsdpLog.logDebug(TAG, "isAppInstalledAndMatchSignature");
        try {
            PackageManager packageManager = DmsdpUtils.getContext().getPackageManager();
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return LocalPermission.checkSignatures2(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            DmsdpLog.logError(TAG, "app is not installed:" + packageName);
            return false;
        }
    }

    /**
     * Only the form "appid=<digits>" is accepted: "appid=12345" gives 12345, while "12345" without
     * the prefix, "appid=abc", or a number too large for an int each give 0.
     */
    private static int parseAppId(String appIDStr) {
        int appID = 0;
        if (appIDStr == null || appIDStr.isEmpty()) {
            DmsdpLog.logError(TAG, "parseAppID: appID is null or empty");
            return appID;
        }
        final String appidStr = "appid=";
        if (appIDStr.startsWith(appidStr)) {
            try {
                appID = Integer.parseInt(appIDStr.substring(appidStr.length()));
            } catch (NumberFormatException e) {
                DmsdpLog.logError(TAG, "parseAppID exception: " + e.getLocalizedMessage());
            }
        } else {
            DmsdpLog.logError(TAG, "parseAppID: not a real appid");
        }
        return appID;
    }
}
