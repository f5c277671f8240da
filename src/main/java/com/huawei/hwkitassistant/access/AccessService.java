package com.huawei.hwkitassistant.access;

import com.huawei.hwkitassistant.KitAssistant;

/**
 * Access Service
 *
 */
public interface AccessService {

    /**
     * Set App Bind Listener
     *
     * @param appBindListener appBindListener
     */
    void setAppBindListener(KitAssistant.AppBindListener appBindListener);

    /**
     * Set Permission Request Callback
     *
     * @param permissionRequestListener permissionRequestListener
     */
    void setPermissionRequestListener(KitAssistant.PermissionRequestListener permissionRequestListener);

    /**
     * Add App
     *
     * @param appId  appId
     * @param appUid appUid
     */
    void addApp(final String appId, int appUid);

    /**
     * Clear App Cache
     */
    void clearAccessCache();

    /**
     * Check Permission
     *
     * @param appUid appUid
     * @param appId  appId
     * @return If has permission
     */
    boolean checkPermission(int appUid, String appId);

    /**
     * Request Permission Async
     *
     * @param appUid appUid
     * @param appId  appId
     */
    void requestPermissionAsync(int appUid, String appId);
}
