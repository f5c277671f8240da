/*
 * Answers device-shape questions: phone versus tablet from a system property, and foldability and
 * display mode from DeviceFoldHelper.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util;

import com.huawei.dmsdpdevice.camera.DeviceFoldHelper;

/**
 * 产品形态工具类
 *
 */
public class ProductShapeUtils {
    private static final String SYSTEM_DEVICE_TYPE_CHARACTERISTICS = "ro.build.characteristics";

    private static final String DEVICE_TYPE_TABLET = "tablet";

    /**
     * 判断是否是手机
     *
     * @return 是否是手机
     */
    public static boolean isPhone() {
        String devicetype = CameraBaseUtil.getSystemProperties(SYSTEM_DEVICE_TYPE_CHARACTERISTICS);
        // Anything other than exactly "tablet" counts as a phone, including a missing or empty
        // property value, because calling equals on the constant side accepts null.
        return !DEVICE_TYPE_TABLET.equals(devicetype);
    }

    /**
     * 是否为折叠屏手机
     *
     * @return 是否为折叠屏手机
     */
    public static boolean isFoldingScreenPhone() {
        return DeviceFoldHelper.isFoldable();
    }

    /**
     * 显示模式为1时返回true
     *
     * @return boolean
     */
    public static boolean isFoldingScreenFull() {
        return DeviceFoldHelper.getDisplayMode() == 1;
    }
}
