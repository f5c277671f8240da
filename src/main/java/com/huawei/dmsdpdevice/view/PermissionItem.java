package com.huawei.dmsdpdevice.view;

import android.graphics.drawable.Drawable;

/**
 * One row of the sensitive resource list: name, icon and the number of devices allowed.
 */
public final class PermissionItem {
    final String name;

    final Drawable icon;

    final int deviceCount;

    public PermissionItem(String name, Drawable icon, int deviceCount) {
        this.name = name;
        this.icon = icon;
        this.deviceCount = deviceCount;
    }
}
