package com.huawei.hwkitassistant.access;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * App Info
 *
 */
public final class AppInfo {

    /**
     * Authorized
     */
    boolean authorized = false;

    /**
     * Permission List
     */
    List<String> permissionList = new ArrayList<>();

    /**
     * appId
     */
    String appId;

    /**
     * Permission Result Code
     */
    int permissionResultCode = 800;

    /**
     * Signature Result Code
     */
    int signatureResultCode = 800;

    /**
     * Each flag is set once its result has been delivered; together they gate the bind
     * notification.
     */
    private boolean permissionNotified = false;
    private boolean signatureNotified = false;

    /**
     * App Info Constructor
     *
     * @param appId App Id
     */
    public AppInfo(String appId) {
        this.appId = appId;
        // 空id，直接赋值为0
        if (TextUtils.isEmpty(appId)) {
            // With no app id no permission pull is ever made, so the permission result counts as
            // granted from the start.
            permissionResultCode = 0;
        }
    }

    /**
     * 权限和签名查询结果都收到后才能通知APP可以使用
     *
     * @return 是否结果都查询到并消耗
     */
    public boolean isNotifyReady() {
        return permissionNotified && signatureNotified;
    }

    /**
     * Set Notify Flags
     *
     * @param permissionNotified permissionNotified
     * @param signatureNotified  signatureNotified
     */
    public void setNotifyFlags(boolean permissionNotified, boolean signatureNotified) {
        // OR-assign: flags only go from false to true, so passing false leaves a flag as it is.
        this.permissionNotified |= permissionNotified;
        this.signatureNotified |= signatureNotified;
    }

    /**
     * 权限结果正常返回，为成功
     *
     * @return true--成功，false--失败
     */
    public boolean isPermissionGranted() {
        return permissionResultCode == 0;
    }

    /**
     * 是否有访问权限
     *
     * @param appId App Id
     * @return true--有，false--无
     */
    public boolean hasPermission(String appId) {
        // Exact match against the pulled list, for an app whose signature is authorized; the list
        // is empty until a code-0 result arrives, so every id is denied before that.
        return authorized && permissionList.contains(appId);
    }
}
