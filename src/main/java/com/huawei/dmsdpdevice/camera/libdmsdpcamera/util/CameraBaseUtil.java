/*
 * Static helpers for a camera library that read and write camera2 characteristics, request and
 * result values, validate stream parameters, convert units and detect the board platform from
 * system properties. The typed get/set wrappers swallow IllegalArgumentException for keys the
 * device does not support, so callers see null or a skipped write instead of an exception. The
 * platform checks all read properties through getSystemProperties, which reaches
 * android.os.SystemProperties by reflection and yields an empty string on failure.
 * Context-dependent helpers depend on CameraHandler having a context and fall back to empty or
 * zero results otherwise.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.json.core.JsonUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraParam;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraCaptureType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraFrameType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraStreamType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 基础工具
 */
public class CameraBaseUtil {

    /**
     * Tag passed to every HwLog call in this class.
     */
    private static final String TAG = "CameraBaseUtil";

    /**
     * Extra frame format accepted by validCameraParam for frame capture, alongside NV21 and
     * RGB565.
     */
    private static final int YUV420P = 35;

    /**
     * Board names matched exactly and case-sensitively against ro.board.platform by
     * haveQcomPlatform.
     */
    private static final String[] PLATFORMS = new String[]{"kona", "lahaina", "bengal", "taro", "holi"};

    /**
     * Subset of PLATFORMS checked by haveQcomMirrorPlatform, also by exact match.
     */
    private static final String[] PLATFORMS_MIRROR = new String[]{"kona", "lahaina", "taro"};

    /**
     * 从CameraCharacteristics取相关参数
     *
     * @param cameraCharacteristics cameraCharacteristics
     * @param key                   参数键
     * @param <T>                   类型
     * @return 参数值
     */
    public static synchronized <T> T get(CameraCharacteristics cameraCharacteristics, CameraCharacteristics.Key<T> key) {
        // Stays null when the characteristics object is null or the key is unsupported, so callers
        // must treat null as "not available". Like every static synchronized method here, this
        // locks on the class, so all get and set wrappers run one at a time.
        T result = null;
        try {
            if (cameraCharacteristics != null) {
                result = cameraCharacteristics.get(key);
            }
        } catch (IllegalArgumentException e) {
            // An unsupported key is logged rather than rethrown.
            HwLog.e(TAG, "can not find tag from camera characteristics for key : " + key + ", return null");
        }
        return result;
    }

    /**
     * 从CaptureRequest取相关参数
     *
     * @param cameraCaptureRequest cameraCaptureRequest
     * @param key                  参数键
     * @param <T>                  类型
     * @return 参数值
     */
    public static synchronized <T> T get(CaptureRequest cameraCaptureRequest, CaptureRequest.Key<T> key) {
        T result = null;
        try {
            if (cameraCaptureRequest != null) {
                result = cameraCaptureRequest.get(key);
            }
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "not find tag from capture request for key : " + key + ", return null");
        }
        return result;
    }

    /**
     * 从CaptureResult取相关参数
     *
     * @param cameraCaptureResult cameraCaptureResult
     * @param key                 参数键
     * @param <T>                 类型
     * @return 参数值
     */
    public static synchronized <T> T get(TotalCaptureResult cameraCaptureResult, CaptureResult.Key<T> key) {
        T result = null;
        try {
            if (cameraCaptureResult != null) {
                result = cameraCaptureResult.get(key);
            }
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "not find tag from capture result for key : " + key + ", return null");
        }
        return result;
    }

    /**
     * 设置request参数值
     *
     * @param builder builder
     * @param key     参数键
     * @param value   参数值
     * @param <T>     类型
     */
    public static synchronized <T> void set(CaptureRequest.Builder builder, CaptureRequest.Key<T> key, T value) {
        try {
            if (builder != null) {
                builder.set(key, value);
            }
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "not find tag from capture request builder for key : " + key + ", return null");
        }
    }

    /**
     * 设置request参数值
     *
     * @param builder  builder
     * @param sourceBuilder sourceBuilder
     * @param keys     keys
     * @param <T>      类型值
     */
    public static synchronized <T> void set(CaptureRequest.Builder builder, CaptureRequest.Builder sourceBuilder, Collection<CaptureRequest.Key> keys) {
        // Values are copied from sourceBuilder into builder. Keys must not be null and neither may
        // the collection; only the builders are null-checked.
        if (builder == null || sourceBuilder == null) {
            return;
        }

        for (final CaptureRequest.Key key : keys) {
            try {
                // Keys the source has no value for are skipped, so an existing value in the target
                // builder is kept rather than cleared.
                Object value = sourceBuilder.get(key);
                if (value == null) {
                    continue;
                }

                Object previousValue = builder.get(key);
                // Reference comparison: the write is skipped only when the target already holds
                // the very same object; an equal but distinct object is still set.
                if (previousValue == value) {
                    continue;
                }

                builder.set(key, value);
            } catch (final IllegalArgumentException ex) {
                HwLog.d(TAG, "set tag occur IllegalArgumentException");
            }
        }
    }

    /**
     * 校验相机参数
     *
     * @param param param
     * @return boolean
     */
    public static boolean validCameraParam(CameraParam param) {
        if (param == null) {
            return false;
        }
        // getDataType selects the capture type; an unknown type makes the parameter invalid before
        // the format is checked.
        CameraCaptureType captureType = CameraCaptureType.getCaptureType(param.getDataType());
        if (captureType == null) {
            HwLog.e(TAG, "The capture type is invalid: " + param.getDataType());
            return false;
        }
        switch (captureType) {
            case CAMERA_STREAM:
                // Stream capture accepts only the H264 or H265 stream types.
                if (param.getDataFormat() != CameraStreamType.H264.getType() && param.getDataFormat() != CameraStreamType.H265.getType()) {
                    HwLog.e(TAG, "if data type is 2(capture by stream), color format must be 1(H264) or 17(RGB565), dataType: " + param.getDataType() + ", data format: " + param.getDataFormat());
                    return false;
                }
                break;
            case CAMERA_FRAME:
                // Frame capture accepts NV21, RGB565 or the YUV420P value.
                if (param.getDataFormat() != CameraFrameType.NV21.getType() && param.getDataFormat() != CameraFrameType.RGB565.getType() && param.getDataFormat() != YUV420P) {
                    HwLog.e(TAG, "if data type is 1(capture by frame), color format must be 4(NV21) or 17(RGB565), dataType: " + param.getDataType() + ", data format: " + param.getDataFormat());
                    return false;
                }
                break;
            // Any other capture type is rejected.
            default:
                return false;
        }
        return true;
    }

    /**
     * 镜头列表深拷贝
     *
     * @param src src
     * @return List<CameraInfoItem>
     */
    public static List<CameraInfoItem> depthCloneCameraInfo(List<CameraInfoItem> src) {
        List<CameraInfoItem> cameraInfoItems;
        try {
            // The deep copy is a JSON round trip: the list is serialized and parsed back into new
            // CameraInfoItem objects, so only fields JsonUtil serializes survive.
            String camerasInfoString = JsonUtil.toJson(src);
            cameraInfoItems = JsonUtil.listFromJson(camerasInfoString, CameraInfoItem.class);
            if (cameraInfoItems == null) {
                HwLog.e(TAG, "dst camera info is null");
                // Collections.emptyList is immutable, so callers cannot add to the list returned
                // on failure.
                cameraInfoItems = Collections.emptyList();
            }
        } catch (ClassCastException e) {
            HwLog.e(TAG, "depth clone failed: " + e.getLocalizedMessage());
            cameraInfoItems = Collections.emptyList();
        }
        return cameraInfoItems;
    }

    /**
     * 校验字符串是否为空
     *
     * @param strings strings
     * @return boolean
     */
    public static boolean isAnyStringNull(String... strings) {
        // Empty strings count the same as null; a call with no arguments returns false.
        for (String string : strings) {
            if (string == null || string.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取字符串
     *
     * @param paramId 字符串id
     * @return String
     */
    public static String getString(int paramId) {
        String result = "";
        // Without a context an empty string is returned instead of the resource.
        Context context = CameraHandler.getContext();
        if (context == null) {
            HwLog.e(TAG, "Camera handler has not init or context is null");
            return result;
        }
        // Resources.getString throws Resources.NotFoundException for an unknown id, and that
        // exception propagates to the caller.
        result = context.getResources().getString(paramId);
        return result;
    }

    /**
     * 浮点型数据比较
     * 当前精度设置：1e-7
     *
     * @param a a
     * @param b b
     * @return boolean
     */
    public static boolean floatEqual(float a, float b) {
        // The tolerance is absolute, not relative: near 1.0 adjacent floats already differ by
        // about 1.19e-7, so for magnitudes of about 1 or more only identical values compare equal.
        return Math.abs(a - b) < 1e-7f;
    }

    /**
     * DP 转换为像素
     *
     * @param dp dp
     * @return int
     */
    public static int dpToPixel(int dp) {
        Context context = CameraHandler.getContext();
        if (context == null) {
            HwLog.e(TAG, "Camera handler has not init or context is null");
            // Zero pixels is returned when no context is available.
            return 0;
        }
        final float density = context.getResources().getDisplayMetrics().density;
        final BigDecimal factor = BigDecimal.valueOf(density);
        // BigDecimal multiplies the widened density by dp, then the product is rounded; for
        // density 2.75 and dp 10 the product is 27.5, which rounds to 28.
        return Math.round(factor.multiply(BigDecimal.valueOf(dp)).floatValue());
    }

    /**
     * DP 转换为像素
     *
     * @param dp dp
     * @return int
     */
    public static int dpToPixel(float dp) {
        Context context = CameraHandler.getContext();
        if (context == null) {
            HwLog.e(TAG, "Camera handler has not init or context is null");
            return 0;
        }
        final float density = context.getResources().getDisplayMetrics().density;
        // Plain float multiply then round-half-up; density 2.75 and dp 10 gives 27.5, returned as
        // 28.
        return Math.round(density * dp);
    }

    /**
     * 是否为高通平台
     *
     * @return boolean
     */
    public static boolean isQcomPlatform() {
        try {
            String platform = getSystemProperties("ro.board.platform");
            // An empty property, including the empty string getSystemProperties returns on
            // reflection failure, means not Qualcomm.
            if (platform == null || platform.isEmpty()) {
                return false;
            }
            return haveQcomPlatform(platform);
        } catch (NoClassDefFoundError e) {
            HwLog.e(TAG, "No class defined found on q platform: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * 是否为高通平台镜像视频流
     *
     * @return boolean
     */
    public static boolean isQcomMirrorPlatform() {
        try {
            String platform = getSystemProperties("ro.board.platform");
            if (platform == null || platform.isEmpty()) {
                return false;
            }
            // Only the boards in PLATFORMS_MIRROR qualify, a narrower set than isQcomPlatform.
            return haveQcomMirrorPlatform(platform);
        } catch (NoClassDefFoundError e) {
            HwLog.e(TAG, "No class defined found on q platform: " + e.getLocalizedMessage());
            return false;
        }
    }

    private static boolean haveQcomPlatform(String platform) {
        for (String item : PLATFORMS) {
            if (item.equals(platform)) {
                return true;
            }
        }
        return false;
    }

    private static boolean haveQcomMirrorPlatform(String platform) {
        for (String item : PLATFORMS_MIRROR) {
            if (item.equals(platform)) {
                return true;
            }
        }
        return false;
    }

    /**
     * lahaina
     *
     * @return boolean
     */
    public static boolean isLahainaPlatform() {

        try {
            String platform = getSystemProperties("ro.board.platform");
            if (platform == null || platform.isEmpty()) {
                return false;
            }
            // Exact, case-sensitive match against the board name.
            return "lahaina".equals(platform);
        } catch (NoClassDefFoundError e) {
            HwLog.e(TAG, "No class defined found on lahaina platform: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * taro
     *
     * @return boolean
     */
    public static boolean isTaroPlatform() {

        try {
            String platform = getSystemProperties("ro.board.platform");
            if (platform == null || platform.isEmpty()) {
                return false;
            }
            // Exact, case-sensitive match, same pattern as isLahainaPlatform.
            return "taro".equals(platform);
        } catch (NoClassDefFoundError e) {
            HwLog.e(TAG, "No class defined found on taro platform: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * 是否kirin平台
     *
     * @return boolean
     */
    public static boolean isHisiPlatform() {

        try {
            String platform = getSystemProperties("ro.board.platform");
            // An empty board property returns false here without consulting the chip type check.
            if (platform == null || platform.isEmpty()) {
                return false;
            }
            // Board names are lowercased with an English locale and prefix-matched, so a board
            // such as "Kirin990" qualifies; otherwise the decision falls to the
            // ro.product.chiptype check.
            return platform.toLowerCase(Locale.ENGLISH).startsWith("kirin") || platform.toLowerCase(Locale.ENGLISH).startsWith("baltimore") || isHisiPlatformL();
        } catch (NoClassDefFoundError e) {
            HwLog.e(TAG, "No class defined found on hisi platform: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * 是否kirinL平台
     *
     * @return boolean
     */
    public static boolean isHisiPlatformL() {

        try {
            String chiptype = getSystemProperties("ro.product.chiptype");
            if (chiptype == null || chiptype.isEmpty()) {
                return false;
            }
            // Prefix match on the lowercased chip type.
            return chiptype.toLowerCase(Locale.ENGLISH).startsWith("sirius");
        } catch (NoClassDefFoundError e) {
            HwLog.e(TAG, "No class defined found on hisi platform: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * 获取平台定制化参数
     *
     * @param name name
     * @return String
     */
    public static String getSystemProperties(String name) {
        String platform = "";
        try {
            // SystemProperties is reached by reflection; get(String) is static, so the receiver
            // passed to invoke is ignored.
            Class<?> cl = Class.forName("android.os.SystemProperties");
            Method method = cl.getMethod("get", String.class);
            // The value is used only when the call returns a String; otherwise the empty default
            // is kept.
            if (method.invoke(cl, name) instanceof String) {
                platform = (String) method.invoke(cl, name);
            }
        } catch (ClassNotFoundException e) {
            HwLog.e(TAG, "get camera location failed for ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            HwLog.e(TAG, "get camera location failed for NoSuchMethodException");
        } catch (IllegalAccessException e) {
            HwLog.e(TAG, "get camera location failed for IllegalAccessException");
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "get camera location failed for IllegalArgumentException");
        } catch (InvocationTargetException e) {
            HwLog.e(TAG, "get camera location failed for InvocationTargetException");
        }

        return platform;
    }

    /**
     * 变量赋值
     *
     * @param value value
     * @param max   max
     * @param min   min
     * @return float
     */
    public static float clamp(float value, float min, float max) {
        // The upper bound is tested first, so if min exceeds max, values above max yield max:
        // clamp(5, 10, 0) returns 0.
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * 变量赋值
     *
     * @param value value
     * @param max   max
     * @param min   min
     * @return int
     */
    public static int clamp(int value, int min, int max) {
        // Same ordering as the float overload: clamp(5, 10, 0) returns 0 because 5 > 0 is tested
        // before 5 < 10.
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

}
