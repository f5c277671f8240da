/*
 * Validates strings and flattens camera capability collections into comma-separated strings. Each
 * formatter walks its collection once and joins the items through append, so the output order
 * follows the iteration order of the given List or Set.
 */
package com.huawei.dmsdp.camera.util;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraFrameType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraAbility;

import java.util.List;
import java.util.Set;

/**
 * 虚拟相机参数工具：空串判断，以及把格式、分辨率、帧率转成HAL使用的逗号分隔字符串
 */
public class CameraUtils {
    private static final String SEPARATOR = ",";

    private static final String DEFAULT_FPS = "15-30";

    private CameraUtils() {
    }

    public static boolean isEmptyString(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isAnyStringEmpty(String... strs) {
        // A null array counts as empty, but a call with no arguments has nothing to reject and
        // returns false.
        if (strs == null) {
            return true;
        }
        for (String str : strs) {
            if (isEmptyString(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 格式为ImageFormat编码，如 "17,4"
     */
    public static String getHALFormats(List<CameraFrameType> formats) {
        StringBuilder builder = new StringBuilder();
        for (CameraFrameType format : formats) {
            append(builder, String.valueOf(format.getType()));
        }
        return builder.toString();
    }

    /**
     * 分辨率为 宽x高，如 "1920x1080,1280x720"
     */
    public static String getHALResolutions(Set<CameraAbility.Size> sizes) {
        StringBuilder builder = new StringBuilder();
        for (CameraAbility.Size size : sizes) {
            append(builder, size.getWidth() + "x" + size.getHeight());
        }
        return builder.toString();
    }

    /**
     * 帧率为 最小-最大，如 "15-30,30-30"；没有帧率时用默认值
     */
    public static String getHALFps(Set<CameraAbility.FpsRange> fpsRanges) {
        StringBuilder builder = new StringBuilder();
        for (CameraAbility.FpsRange range : fpsRanges) {
            append(builder, range.getMin() + "-" + range.getMax());
        }
        // An empty set yields "15-30" instead of an empty string, whereas the format and
        // resolution helpers return "" for empty input.
        return builder.length() == 0 ? DEFAULT_FPS : builder.toString();
    }

    private static void append(StringBuilder builder, String item) {
        // The separator goes before every item except the first, so three items give "a,b,c" with
        // no leading or trailing comma.
        if (builder.length() > 0) {
            builder.append(SEPARATOR);
        }
        builder.append(item);
    }
}
