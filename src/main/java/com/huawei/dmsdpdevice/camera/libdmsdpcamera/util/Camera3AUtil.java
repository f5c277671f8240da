/*
 * Provides helpers for a camera zoom UI: locale-aware formatting of zoom factors, text measuring
 * and baseline math, shadow color blending, canvas flips, and reading the zoom range from camera
 * characteristics. initZoomLevelRange is the only writer of the static sensor rectangle, UI zoom
 * range and real min and max zoom. Before it runs, the getters return the defaults: a 1920x1080
 * rectangle, a range of {1, 1}, and a min and max of 1. getZoomByRect works independently of that
 * state.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util;

import android.animation.ArgbEvaluator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Manager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.metadata.CameraCharacteristicsEx;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

/**
 * camera 3A 业务工具类
 *
 */
public class Camera3AUtil {
    private static final String TAG = Camera3AUtil.class.getSimpleName();

    // 默认变焦常量值
    private static final float DEFAULT_ZOOM_VALUE = 1.0F;

    // 默认最大最小变焦常量值
    private static final float MAX_ZOOM_VALUE = 100.0F;

    private static final float MIN_ZOOM_VALUE = 0.0F;

    // 放大系数除数
    private static final float ZOOM_BASE = 100.0F;

    /**
     * UI-scale zoom limits, written only when initZoomLevelRange finds a mode 28 group; otherwise
     * both stay 1.0.
     */
    private static float realMaxZoom = DEFAULT_ZOOM_VALUE;

    private static float realMinZoom = DEFAULT_ZOOM_VALUE;

    // 变焦范围最小值，最大值
    private static Float[] zoomRange = {DEFAULT_ZOOM_VALUE, DEFAULT_ZOOM_VALUE};

    // 感光区域
    private static Rect sensorRect = new Rect(0, 0, 1920, 1080);

    private static ArgbEvaluator evaluator = new ArgbEvaluator();

    /**
     * 获取格式化变焦值
     * @param value 变焦值
     * @return 格式化后变焦值
     */
    public static String getFormattedZoomValue(float value) {
        // The int cast of value * 10 % 10 is the first decimal digit. For 3.04 it is 0, so the
        // value prints as 3; for 1.5 it is 5, so the value prints as 1.5. Both paths round down.
        if ((int) (value * 10 % 10) == 0) {
            // 只显示整数
            return getLocalFloatNumber(value, 0, 0, RoundingMode.FLOOR);
        } else {
            // 只显示1位小数
            return getLocalFloatNumber(value, 1, 1, RoundingMode.FLOOR);
        }
    }

    /**
     * 本地float类型数字格式化
     * @param value 待转换的float值
     * @param minNum 允许的最小小数位数
     * @param maxNum 允许的最大小数位数
     * @param roundingMode 格式化类型
     * @return 格式化的字符串
     */
    public static String getLocalFloatNumber(float value, int minNum, int maxNum, RoundingMode roundingMode) {
        // Uses the default locale, so the decimal separator follows the device setting.
        NumberFormat currencyFormat = NumberFormat.getInstance();
        if (roundingMode != null) {
            currencyFormat.setRoundingMode(roundingMode);
        }
        currencyFormat.setMinimumFractionDigits(minNum);
        currencyFormat.setMaximumFractionDigits(maxNum);
        // 不使用千位分割符
        currencyFormat.setGroupingUsed(false);

        // Going through Float.toString keeps the short decimal form. 1.3f widened directly is
        // 1.2999999523 and would floor to 1.2, but the string route gives 1.3.
        BigDecimal bigDecimal = new BigDecimal(Float.toString(value));
        double aDouble = bigDecimal.doubleValue();
        return currencyFormat.format(aDouble);
    }

    /**
     * 测量文字长度
     * @param paint 文字画笔
     * @param contentText 内容文字
     * @return 测量长度数值
     */
    public static float getTextLength(Paint paint, String contentText) {
        if (paint == null) {
            HwLog.e(TAG, "paint is null");
            return 0;
        }
        return paint.measureText(contentText);
    }

    /**
     * 求实际数值根据所有数值最大最小距离与最小距离的百分比
     * @param val 待计算的值
     * @param min 数值范围最小值
     * @param max 数值范围最大值
     * @return 根据公式获得的百分比值
     */
    public static float calcDistancePercent(float val, float min, float max) {
        // Gives val's position between min and max on a log10 scale: val 10, min 1, max 100 gives
        // 0.5. Equal bounds return 0 to avoid dividing by zero; non-positive inputs make log10
        // return NaN or infinity.
        boolean equal = Math.abs(Math.log10(max) - Math.log10(min)) < 1.0E-6F;
        if (equal) {
            return 0f;
        }
        return (float) ((Math.log10(val) - Math.log10(min)) / (Math.log10(max) - Math.log10(min)));
    }

    /**
     * 获取轻字体库
     * @return 轻字体库
     */
    public static Typeface getLightFont() {
        // The weight-taking Typeface.create needs API level 28.
        return Typeface.create(Typeface.SANS_SERIF, 300, false);
    }

    /**
     * 获取常规字体库
     * @return 常规字体库
     */
    public static Typeface getNormalFont() {
        return Typeface.create(Typeface.SANS_SERIF, 400, false);
    }

    /**
     * 计算使文字垂直居中于centerY时画文字所用的baseline
     * @param paint 文字画笔
     * @param centerY 想要文字垂直居中的位置
     * @return 画文字的baseline值
     */
    public static float getDrawTextBaseLine(Paint paint, float centerY) {
        if (paint == null) {
            HwLog.e(TAG, "paint is null");
            return 0;
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // FontMetrics.top is negative, measured upward from the baseline. With top -30, bottom 10
        // and centerY 100, the height is 40 and the baseline is 100 - 20 + 30 = 110, so the text
        // spans 80 to 120.
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        return centerY - textHeight / 2 - fontMetrics.top;
    }

    /**
     * 根据比例在透明色与原始颜色之间插值，求出对应颜色
     * @param fraction 比例
     * @param baseColor 原始颜色
     * @return 计算后的颜色值
     */
    public static int evaluateShadowColor(int fraction, int baseColor) {
        // fraction uses a 0 to 255 scale: 0 gives transparent, 255 gives baseColor, and values in
        // between blend each channel toward baseColor.
        float smallFraction = fraction / 255f;
        return (Integer) evaluator.evaluate(smallFraction, Color.TRANSPARENT, baseColor);
    }

    /**
     * 在竖屏下，进行文字自动翻转
     * @param canvas 画布
     * @param scaleCenter 缩放中心
     * @param rotation 旋转角度
     * @param diff 偏差值
     */
    public static void setPortraitTextWhenScaled(Canvas canvas, Point scaleCenter, int rotation, float diff) {
        if (canvas == null || scaleCenter == null) {
            return;
        }
        // 仅在diff为-1时翻转
        if (!CameraBaseUtil.floatEqual(diff, -1)) {
            return;
        }
        // Rotations 0 and 180 mirror vertically about scaleCenter; 90 and 270 mirror horizontally.
        if (rotation % 180 == 0) {
            canvas.scale(1f, -1f, scaleCenter.x, scaleCenter.y);
        } else {
            canvas.scale(-1f, 1f, scaleCenter.x, scaleCenter.y);
        }
    }

    /**
     * 初始化变焦级别范围
     * @param cameraManager camera2控制类
     */
    public static void initZoomLevelRange(AndroidCamera2Manager cameraManager) {
        if (cameraManager == null) {
            return;
        }
        CameraCharacteristics cameraCharacteristics = cameraManager.getCharacteristics();
        if (cameraCharacteristics == null) {
            return;
        }

        sensorRect = CameraBaseUtil.get(cameraCharacteristics, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // 获取真实变焦范围
        int[] physical = CameraBaseUtil.get(cameraCharacteristics, CameraCharacteristicsEx.HUAWEI_WIDE_ANGLE_ZOOM_CAPABILITY);
        // In this fallback, realMinZoom and realMaxZoom are left unchanged. The range becomes {1,
        // max digital zoom}, or stays as it was if the max digital zoom is absent.
        if (physical == null || physical.length <= 0) {
            // 未返回真实变焦范围时，使用最大数字变焦倍数
            Float maxZoom = CameraBaseUtil.get(cameraCharacteristics, CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (maxZoom != null) {
                zoomRange = new Float[]{DEFAULT_ZOOM_VALUE, maxZoom};
            }
            return;
        }
        // 第一项为变焦基数
        float zoomBaseNum = (float) physical[0];
        // 每组变焦比例信息9个字段，因此需要去除基数后，除以9作为循环次数
        int infoTimes = (physical.length - 1) / 9;
        // A trailing partial group is ignored. Only the first group whose mode field is 28 is
        // used; if none matches, only sensorRect has changed.
        for (int i = 0; i < infoTimes; i++) {
            // 索引位置，需要+1处理，因为第一位为基数
            int beginIndex = (9 * i) + 1;
            // 第一项为相机模式
            int mode = physical[beginIndex + 0];
            if (mode != 28) {
                continue;
            }
            // With base 100, fields of 100 and 1000 give a real min of 1.0 and a real max of 10.0.
            float realMin = (float) physical[beginIndex + 2] / zoomBaseNum;
            float realMax = (float) physical[beginIndex + 3] / zoomBaseNum;
            // 第五项为有效倍数数目
            int validItemNum = physical[beginIndex + 4];
            float ratio = getZoomShowingRatioMap(cameraCharacteristics);
            realMinZoom = getUiValueFromReal(realMin, ratio);
            realMaxZoom = getUiValueFromReal(realMax, ratio);
            // 从第6项开始倒序读取变焦比例，填入最小值与最大值之间
            zoomRange = new Float[validItemNum + 2];
            zoomRange[0] = realMinZoom;
            zoomRange[zoomRange.length - 1] = realMaxZoom;
            for (int j = 0; j < validItemNum; j++) {
                // j = 0 reads beginIndex + 4 + N, so the stops are taken last to first. With N =
                // 2, base 100, fields 500 then 200, and bounds 1 and 10, the range becomes {1, 2,
                // 5, 10}.
                float baseValue = (float) physical[beginIndex + 4 + validItemNum - j] / zoomBaseNum;
                // Each stop is raised to the next 0.1 and then rounded half up to a whole number,
                // so 2.45 becomes 2.5 and then 3.
                zoomRange[j + 1] = new BigDecimal(getRoundFloatOf(baseValue)).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
            }
            HwLog.d(TAG, "modeId is " + mode + ", " + "ui zoom range size is " + zoomRange.length + ", ui zoom range is " + zoomRange[0] + " ~ " + zoomRange[zoomRange.length - 1]);
            return;
        }
    }

    /**
     * 获取变焦对应的UI显示
     * @param characteristics 相机特性
     */
    private static float getZoomShowingRatioMap(CameraCharacteristics characteristics) {
        // The array holds mode and value pairs. An empty or odd-length array, or one with no mode
        // 28 pair, gives 1.0; otherwise the value is a percentage, so 50 gives 0.5.
        int[] physical = CameraBaseUtil.get(characteristics, CameraCharacteristicsEx.HUAWEI_BASE_RATIO_CAPABILITY);
        if (physical == null || physical.length == 0 || physical.length % 2 != 0) {
            return 1.0f;
        }
        int ratioItemTimes = physical.length / 2;
        for (int i = 0; i < ratioItemTimes; i++) {
            int beginIndex = i * 2;
            int mode = physical[beginIndex];
            if (mode == 28) {
                return (float) physical[beginIndex + 1] / ZOOM_BASE;
            }
        }
        return 1.0f;
    }

    /**
     * 将实际值转换成UI显示值
     * @param realVal 实际变焦值
     * @param ratio 显示比例
     * @return UI变焦值
     */
    private static float getUiValueFromReal(float realVal, float ratio) {
        // Rounds to two decimals: a real value of 1.234 with ratio 1 gives 1.23, and 0.6 with
        // ratio 0.6 gives 1.0.
        return (float) (Math.round(realVal / ratio * 100)) / 100;
    }

    /**
     * 将UI变焦值向上取整到0.1
     * @param uiVal UI变焦值
     * @return 做计算调整后的值
     */
    private static float getRoundFloatOf(float uiVal) {
        // Rounds to hundredths, then raises any leftover hundredths to the next tenth: 2.34
        // becomes 234, then 240, then 2.4, while 2.30 stays 2.3.
        int numInt = Math.round(uiVal * 100);
        int reminder = numInt % 10;
        int intNum;
        if (reminder != 0) {
            intNum = numInt + (10 - reminder);
        } else {
            intNum = numInt;
        }
        return (float) intNum / 100;
    }

    public static Rect getSensorRect() {
        return sensorRect;
    }

    public static Float[] getZoomRange() {
        return zoomRange;
    }

    /**
     * 根据Rect计算变焦
     * @param cropRegionRect 变焦对应的rect
     * @param characteristics 相机特性
     * @return 对应变焦级别
     */
    public static float getZoomByRect(Rect cropRegionRect, CameraCharacteristics characteristics) {
        if (characteristics == null || cropRegionRect == null) {
            return DEFAULT_ZOOM_VALUE;
        }

        Rect arrayRect = getSensorArray(characteristics);
        if (arrayRect == null) {
            HwLog.e(TAG, "onSaveInstanceState timerTask not execute!");
            return DEFAULT_ZOOM_VALUE;
        }

        // Zoom is the active array width divided by the crop width, rounded to two decimals: 4000
        // / 3000 gives 1.33. A zero crop width gives infinity, which exceeds 100 and falls back to
        // 1.0.
        float curZoom = Math.round(((float) arrayRect.width() / (float) cropRegionRect.width()) * 100) / 100f;
        if (curZoom > MAX_ZOOM_VALUE || curZoom < MIN_ZOOM_VALUE) {
            return DEFAULT_ZOOM_VALUE;
        }
        return curZoom;
    }

    private static Rect getSensorArray(CameraCharacteristics characteristics) {
        if (characteristics == null) {
            HwLog.e(TAG, "characteristics is null!");
            return null;
        }
        return CameraBaseUtil.get(characteristics, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    public static float getRealMaxZoom() {
        return realMaxZoom;
    }

    public static float getRealMinZoom() {
        return realMinZoom;
    }
}
