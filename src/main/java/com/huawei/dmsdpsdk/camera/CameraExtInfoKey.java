package com.huawei.dmsdpsdk.camera;

/**
 * Keys of a camera's extend info. Each key is the constant's name, the same strings the phone side
 * reads (com.huawei.dmsdp.camera.util.meta.CameraExtInfoKey).
 */
public enum CameraExtInfoKey {
    CAMERA_VERSION,
    CAMERA_OUTSIDE_FOLDABLE,
    CAMERA_OUTSIDE_FOLDABLE_EXPAND,
    CAMERA_DESC,
    CAMERA_CAPABILITY,
    CAMERA_COLOR_FORMAT,
    CAMERA_LOCATION,
    CAMERA_INCREMENTAL_VERSION,
    CAMERA_ANDROID_SDK_VERSION,
    CAMERA_DEVICE_PLATFORM,
    CAMERA_BOARD_PLATFORM,
    CAMERA_PRODUCT_MODEL,
    CAMERA_NEED_INVERSE_3A_REGION,
    CAMERA_DISTRIBUTED_CONTROLLER;

    public String getKey() {
        return name();
    }
}
