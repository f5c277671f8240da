package com.huawei.dmsdpsdk.localapp;

/**
 * The calling app's package name and its HMS app id (null when the manifest has none).
 */
public class PackageInfoEntry {
    private final String packageName;
    private final String appId;

    public PackageInfoEntry(String packageName, String appId) {
        this.packageName = packageName;
        this.appId = appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppId() {
        return appId;
    }
}
