/*
 * Distinguishes a camera driven through the Android framework from a native one.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration;

public enum CameraType {
    CAMERA_ANDROID,
    CAMERA_NATIVE
}
