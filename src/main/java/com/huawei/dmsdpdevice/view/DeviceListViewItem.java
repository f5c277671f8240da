/*
 * Mutable row model for the permission switch list: a label, a status where 1 shows the switch on,
 * and the stored permission record the row edits.
 */
package com.huawei.dmsdpdevice.view;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDevice;

public final class DeviceListViewItem {
    String name;
    /**
     * DevicePermissionAdapter checks the switch only when this is 1, and writes 1 or 0 back after
     * a change.
     */
    int status;
    CameraPermissionDevice cameraPermissionDevice;

    @Override
    public String toString() {
        return "DeviceListViewItem{" +
                "name='" + name + '\'' +
                ", status=" + status +
                ", cameraPermissionDevice=" + cameraPermissionDevice +
                '}';
    }
}
