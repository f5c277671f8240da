/*
 * Gathers the camera module's shared values as public static fields: zoom parsing indexes, return
 * codes, capability flags, preview sizes, timings, colors, drawing sizes and system property keys.
 * Primitive and String literals are compile-time constants that the compiler copies into each
 * caller, so reading them does not load this class. Fields computed through
 * CameraBaseUtil.dpToPixel or from other fields are set once, when the class initializes, and the
 * first read of any of them triggers that. Those pixel values stay fixed from then on.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util;

import java.nio.charset.StandardCharsets;

public class ConstantValue {
    public static final int ZOOM_VALUE_ZERO_DECIMAL = 0;

    public static final int ZOOM_VALUE_DISPLAY_SCALE = 1;

    public static final float ZOOM_VALUE_NORMAL = 1.0f;

    /**
     * Declared as a float so divisions by it stay in floating point: 150 / ZOOM_BASE gives 1.5f,
     * where an int 100 would give 1.
     */
    public static final float ZOOM_BASE = 100.0f;

    public static final int ZOOM_VALUE_INT_STEP = 10;

    public static final int ZOOM_VALUE_NORMALIZE_SCALE = 2;

    public static final float DEFAULT_ZOOM_RATIO = 1.0f;

    public static final int INDEX_START_X = 0;

    public static final int INDEX_DIGIT_X = 1;

    public static final int INDEX_ZOOM_SYMBOL_X = 2;

    public static final int DIVIDE_SCALE = 4;

    public static final String ZOOM_UNIT_SYMBOL = "x";

    /**
     * Three tolerances exist at different sizes and types: this double of 1e-5, FLOAT_EPSINON as a
     * float of 1e-7 and PRECISION as a float of 1e-6. They are not interchangeable, so a
     * comparison must use the one matching its type and scale.
     */
    public static final double FLOAT_EPSILON = 1e-5;

    public static final int DEFAULT_ARRAY_SIZE = 30;

    public static final int MSG_HIDE_FOCUS = 16;

    public static final String FOLD_INSIDE_TAG = "0";

    public static final int HIDE_FOCUS_DELAY = 3500;

    public static final int LENS_FACING_BACK = 1;

    public static final int BASE = 1;

    /**
     * A float, and a hundred times tighter than FLOAT_EPSILON.
     */
    public static final float FLOAT_EPSINON = 1e-7f;

    public static final String DEFAULT_CAMERA_VERSION = "11.0.0";

    public static final byte HUAWEI_TRUE = 1;

    public static final byte HUAWEI_FALSE = 0;

    public static final byte HUAWEI_MODE_ON = 1;

    public static final byte HUAWEI_MODE_OFF = 0;

    /**
     * Return codes are distinct negative values, with SUCCESS_RETURN_CODE at 0 and
     * FAILED_RETURN_CODE at -1.
     */
    public static final int SHOW_PERMISSION_DIALOG_RETURN_CODE = -3;

    public static final int SCREEN_OFF_RETURN_CODE = -2;

    /**
     * -4 is a code of its own, not the sum of -3 and -2 (that would be -5), so callers must
     * compare codes for equality rather than add or combine them.
     */
    public static final int DIALOG_AND_SCREEN_OFF_RETURN_CODE = -4;

    public static final int SUCCESS_RETURN_CODE = 0;

    public static final int FAILED_RETURN_CODE = -1;

    public static final int UI_ROUND_VALUE = 100;

    public static final byte MULTI_CAMERA_REMOTE_SUPPORT = 1;

    public static final int SINK_IMAGE_PROCESS = 1;

    public static final int OPEN_CAMERA_RESTART_FLAG = 1;

    public static final int OPEN_CAMERA_ONLY_REOPEN_FLAG = 2;

    public static final int UN_INIT_VALUE = -1;

    /**
     * SYSTEM_DEVICE_TYPE_CHARACTERISTICS below is the same key that ProductShapeUtils keeps in a
     * private copy; changing one does not change the other.
     */
    public static final String DEVICE_TYPE_PHONE = "default";

    /**
     * 设备类型
     */
    public static final String SYSTEM_DEVICE_TYPE_CHARACTERISTICS = "ro.build.characteristics";

    public static final int ZOOM_MID_VALUE_NUM_INDEX = 4;

    public static final int ZOOM_TYPE_INDEX = 2;

    /**
     * zoom类型
     */
    public static final int ZOOM_MODE_INDEX = 0;

    /**
     * zoom最大值的下标
     */
    public static final int ZOOM_MAX_INDEX = 3;

    /**
     * zoom最小值的下标
     */
    public static final int ZOOM_MIN_INDEX = 2;

    /**
     * zoom焦距点对的个数
     */
    public static final int ZOOM_POINT_COUNT = 2;

    /**
     * zoom点对的除数下标
     */
    public static final int ZOOM_DIVISOR_INDEX = 0;

    /**
     * zoom点对的除数偏置
     */
    public static final int ZOOM_DIVISOR_BIAS = 1;

    public static final int ZOOM_BEAN_LENGTH = 9;

    public static final int FLASH_MODE_CLOSE = 0;

    public static final int FLASH_MODE_OPEN = 2;

    /**
     * The capability values 4, 2 and 1 are distinct powers of two, so each occupies its own bit;
     * preview plus record would be 1 | 2 = 3.
     */
    public static final int CAMERA_CAPABILITY_PICTURE = 4;

    public static final int CAMERA_CAPABILITY_RECORD = 2;

    public static final int CAMERA_CAPABILITY_PREVIEW = 1;

    /**
     * 1920 by 1080 is a 16:9 frame.
     */
    public static final int DEFAULT_PREVIEW_WIDTH = 1920;

    public static final int DEFAULT_PREVIEW_HEIGHT = 1080;

    public static final int MAX_CAPTURE_QUEUE_SIZE = 3;

    public static final int FPS_CONVERSION_UNIT = 1000;
    public static final int DEFAULT_FPS_VALUE = 30;
    /**
     * Lies on the 0 to 100 scale used for JPEG compression quality.
     */
    public static final int DEFAULT_JPEG_QUALITY = 85;

    public static final String NUMBER_ONE_STRING = "1";

    public static final int SCALE_REVERSE = -1;

    public static final int NUMBER_TWO = 2;

    public static final float TOUCH_SLOP_PX = 4.0f;

    public static final long LONG_PRESS_DELAY_MS = 300L;

    /**
     * Equals 1000 / 30, that is MILLISECONDS_IN_SECOND over DEFAULT_FPS_VALUE, cut to three
     * decimals. It is a literal, so changing either of those fields does not update it.
     */
    public static final double DELAY_TIME_DEFAULT = 33.333;

    public static final long ANIMATION_INITIAL_DURING_MS = 100L;

    public static final long ANIMATION_OPEN_DURING_MS = 150L;

    public static final long ANIMATION_INITIAL_DELAY_MS = 1500L;

    /**
     * Computed once, when the class initializes, and never recomputed afterwards. The same holds
     * for every dpToPixel field below.
     */
    public static final int TOUCH_MODE_DOT_EXTERNAL_MARGIN = CameraBaseUtil.dpToPixel(20);

    public static final int NUMBER_DOUBLE = 2;

    public static final int SMOOTH_ZOOM_VIEW_WIDTH = CameraBaseUtil.dpToPixel(50);

    public static final int SMOOTH_ZOOM_VIEW_HEIGHT = CameraBaseUtil.dpToPixel(350);

    public static final int DOTS_DRAW_RIGHT_MARGIN_OPENED = CameraBaseUtil.dpToPixel(20);

    public static final int DOTS_DRAW_TOP_MARGIN_OPENED = CameraBaseUtil.dpToPixel(50);

    public static final int UNCLICKABLE_PADDING = CameraBaseUtil.dpToPixel(20);

    public static final int ORIENTATION_0 = 0;

    public static final int ORIENTATION_90 = 90;

    public static final int ORIENTATION_180 = 180;

    public static final int ORIENTATION_270 = 270;

    public static final int ORIENTATION_360 = 360;

    public static final int ANCHOR_DOT_RADIUS = CameraBaseUtil.dpToPixel(8);

    /**
     * Both strings are ASCII, so each array holds 4 bytes. final fixes only the reference, and
     * every reader shares these same array objects.
     */
    public static final byte[] AEAF_CONFIG_VALUE = "AEAF".getBytes(StandardCharsets.UTF_8);

    public static final byte[] NONE_CONFIG_VALUE = "NONE".getBytes(StandardCharsets.UTF_8);

    public static final int MILLISECONDS_IN_SECOND = 1000;

    public static final int OFFSET_INCREMENT_VALUE = CameraBaseUtil.dpToPixel(5);

    public static final String CAMERA_PREFIX = "Camera_";

    public static final float TEXT_SIZE_WIDE = CameraBaseUtil.dpToPixel(10);

    public static final float TEXT_SIZE = CameraBaseUtil.dpToPixel(11);

    public static final float THUMB_WIDTH_DEFAULT = CameraBaseUtil.dpToPixel(32);

    public static final float THUMB_WIDTH_SELECTED = CameraBaseUtil.dpToPixel(36);

    public static final float THUMB_WIDTH_INNER = CameraBaseUtil.dpToPixel(28);

    public static final float TEXT_SIZE_MIDDLE = CameraBaseUtil.dpToPixel(9);

    public static final float TEXT_SIZE_SMALL = CameraBaseUtil.dpToPixel(8);

    public static final float RULER_BIG_DOT_WIDTH = CameraBaseUtil.dpToPixel(3);

    /**
     * Non-constant static fields initialize in declaration order, so this and the other radius
     * fields must stay below their width fields. For example, a width of 9 pixels gives a radius
     * of 4.5.
     */
    public static final float RULER_BIG_DOT_RADIUS = RULER_BIG_DOT_WIDTH * 0.5f;

    public static final float RULER_SMALL_DOT_WIDTH = CameraBaseUtil.dpToPixel(1.5f);

    public static final float RULER_SMALL_DOT_RADIUS = RULER_SMALL_DOT_WIDTH * 0.5f;

    public static final float THUMB_BIG_DOT_WIDTH = CameraBaseUtil.dpToPixel(5);

    public static final float THUMB_BIG_DOT_RADIUS = THUMB_BIG_DOT_WIDTH * 0.5f;

    public static final float THUMB_STROKE_WIDTH = CameraBaseUtil.dpToPixel(1.5f);

    public static final float THUMB_STROKE_RADIUS = THUMB_STROKE_WIDTH * 0.5f;

    public static final int DECIMAL_BASE = 10;

    public static final String HEIGHT_KEY = "HEIGHT";

    public static final String WIDTH_KEY = "WIDTH";

    public static final float RATIO_HALF = 0.5f;

    public static final float PRECISION = 0.000001f;

    /**
     * As an Android ARGB color int this is opaque white, and as a signed int it reads as -1.
     */
    public static final int DRAW_COLOR = 0xffffffff;

    public static final int SHADOW_2_RADIUS = 2;

    /**
     * The alpha byte 0x99 is 153 out of 255, which is black at about 60 % opacity.
     */
    public static final int SHADOW_2_COLOR = 0x99000000;

    /**
     * 巨幅文字宽度
     */
    public static final int BIG_TEXT_MAX_WIDTH = 332;

    /**
     * 巨幅视频模式文字高度
     */
    public static final int BIG_TEXT_MAX_HEIGHT = 280;

    public static final int WEIGHT_LIGHT = 300;

    public static final int WEIGHT_NORMAL = 400;

    public static final int NORMAL_VIDEO_MODE_ID = 28;

    public static final String JPEG_ORIENTATION = "jpeg_orientation";

    public static final String JPEG_QUALITY = "jpeg_quality";

    public static final String JPEG_MIRROR = "jpeg_mirror";

    public static final String CAMERA_LENS_FACING = "lens_facing";

    public static final int DEFAULT_JPEG_ORIENTATION = 0;

    public static final String ERROR = "ERROR";

    public static final String HW_FOLD_DISP_PROPERTY_KEY = "ro.config.hw_fold_disp";

    /**
     * 画笔默认透明度
     */
    public static final int DRAWABLE_DEFAULT_ALPHA = 255;

    public static final byte GPU_ROTATION_ON = 1;

    public static final int DEFAULT_LIST_CAPACITY = 10;

    public static final float DEFAULT_ZOOM = 1.0f;

    public static final int TAKE_PICTURE_RETRY_TIMES = 20;

    public static final int TAKE_PICTURE_WAIT_INTERVAL = 100;
}
