/*
 * String keys for extra camera information, each key's value equal to its own constant name. The
 * keys cover version, foldable state, description, capability, output color format, location,
 * build and platform details, product model, and a 3A-region flag.
 */
package com.huawei.dmsdp.camera.util.meta;

public class CameraExtInfoKey {
    public static final String CAMERA_VERSION ="CAMERA_VERSION";
    public static final String CAMERA_OUTSIDE_FOLDABLE = "CAMERA_OUTSIDE_FOLDABLE";

    // 相机扩展描述
    public static final String CAMERA_DESC = "CAMERA_DESC";
    // 相机扩展特性
    public static final String CAMERA_CAPABILITY = "CAMERA_CAPABILITY";
    // 相机输出图像的颜色格式
    public static final String CAMERA_COLOR_FORMAT = "CAMERA_COLOR_FORMAT";
    // 相机位置
    public static final String CAMERA_LOCATION = "CAMERA_LOCATION";

    /**
     * The keys from here on carry the device's build, SDK level, platform and model details rather
     * than camera properties.
     */
    public static final String CAMERA_INCREMENTAL_VERSION = "CAMERA_INCREMENTAL_VERSION";
    public static final String CAMERA_ANDROID_SDK_VERSION = "CAMERA_ANDROID_SDK_VERSION";
    public static final String CAMERA_DEVICE_PLATFORM = "CAMERA_DEVICE_PLATFORM";
    public static final String CAMERA_BOARD_PLATFORM = "CAMERA_BOARD_PLATFORM";
    public static final String CAMERA_PRODUCT_MODEL = "CAMERA_PRODUCT_MODEL";
    /**
     * This key is a separate string from CAMERA_OUTSIDE_FOLDABLE, so writer and reader must both
     * use the same constant.
     */
    public static final String CAMERA_OUTSIDE_FOLDABLE_EXPAND = "CAMERA_OUTSIDE_FOLDABLE_EXPAND";
    public static final String CAMERA_NEED_INVERSE_3A_REGION = "CAMERA_NEED_INVERSE_3A_REGION";
}
