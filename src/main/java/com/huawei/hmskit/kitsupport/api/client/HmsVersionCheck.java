package com.huawei.hmskit.kitsupport.api.client;

import android.content.Context;

/**
 *  HmsVersionCheck class
 */
public abstract class HmsVersionCheck {

    /**
     * Static and package-visible: KitApiClientImpl.connect writes it, so every checker instance
     * shares one value.
     */
    static int minVersion;

    /**
     * check Version
     * @param context the context
     * @param version the version to check against
     */
    public abstract void checkVersion(Context context, int version);

    /**
     * isVersionSupported
     * @param versionCode the version code to check
     * @return whether the version is supported
     */
    public abstract boolean isVersionSupported(int versionCode);

}
