package com.huawei.hwkitassistant.access;

import com.huawei.hwkitassistant.util.common.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App Info Store
 *
 */
public final class AppInfoStore {
    private static final String TAG = "AccessAppData";

    /**
     * Held by AccessController around writes to appInfos; the reads in this class take no lock.
     */
    static final Object LOCK = new Object();

    Map<Integer, AppInfo> appInfos = new ConcurrentHashMap<>();

    /**
     * Check Permission
     *
     * @param appUid appUid
     * @param appId  App Id
     * @return Permission Authorized or Not
     */
    public boolean checkPermission(int appUid, String appId) {
        AppInfo info = appInfos.get(appUid);
        if (info == null) {
            Logger.warn(TAG, "checkPermission: appUid ", appUid, " Err, No appInfo");
            // An unknown uid is denied.
            return false;
        }
        return info.hasPermission(appId);
    }

    /**
     * Permission Result Valid or Not
     *
     * @param appUid appUid
     * @return Permission Result Valid or Not
     */
    public boolean isPermissionResultValid(int appUid) {
        AppInfo info = appInfos.get(appUid);
        if (info == null) {
            Logger.warn(TAG, "isPermissionResultValid: appUid ", appUid, " Err, No appInfo");
            return false;
        }
        // Valid means the stored code is 0. There is no expiry, so a successful result is reused
        // until the AppInfo is replaced or cleared.
        return info.isPermissionGranted();
    }

    /**
     * Get Permission Result Code
     *
     * @param appUid appUid
     * @return Permission Result Code
     */
    public int getPermissionResultCode(int appUid) {
        AppInfo info = appInfos.get(appUid);
        if (info == null) {
            Logger.warn(TAG, "getPermissionResultCode: appUid ", appUid, " Err, No appInfo");
            // An unknown uid yields 803, a nonzero code, so callers read it as a failure, never as
            // success.
            return 803;
        }
        return info.permissionResultCode;
    }

    /**
     * Get Signature Result Code
     *
     * @param appUid appUid
     * @return Signature Result Code
     */
    int getSignatureResultCode(int appUid) {
        AppInfo info = appInfos.get(appUid);
        if (info == null) {
            Logger.warn(TAG, "getSignatureResultCode: appUid ", appUid, " Err, No appInfo");
            // Same nonzero fallback as for the permission code.
            return 803;
        }
        return info.signatureResultCode;
    }

    /**
     * Can notify init result or not
     *
     * @param appUid appUid
     * @return Can notify or not
     */
    public boolean canNotifyInit(int appUid) {
        AppInfo info = appInfos.get(appUid);
        if (info == null) {
            Logger.warn(TAG, "canNotifyInitResult: appUid ", appUid, " Err, No appInfo");
            // An unknown uid never signals readiness, so no bind result is sent for it.
            return false;
        }
        return info.isNotifyReady();
    }

    /**
     * Set Notify Flags
     *
     * @param appUid             appUid
     * @param permissionNotified permissionNotified
     * @param signatureNotified  signatureNotified
     */
    public void setNotifyFlags(int appUid, boolean permissionNotified, boolean signatureNotified) {
        AppInfo info = appInfos.get(appUid);
        if (info == null) {
            Logger.warn(TAG, "setNotifyInitFlag: appUid ", appUid, " Err, No appInfo");
            return;
        }
        info.setNotifyFlags(permissionNotified, signatureNotified);
    }

    /**
     * Get App Id
     *
     * @param appUid appUid
     * @return App Id
     */
    public String getAppId(int appUid) {
        AppInfo info = appInfos.get(appUid);
        if (info == null) {
            Logger.warn(TAG, "getAppId: appUid ", appUid, " Err, No appInfo");
            // Empty for an unknown uid; requestPermissionList treats that as nothing to pull and
            // answers at once.
            return "";
        }
        return info.appId;
    }
}
