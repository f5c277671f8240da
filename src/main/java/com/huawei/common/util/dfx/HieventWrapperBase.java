package com.huawei.common.util.dfx;

/**
 * This is HieventWrapperBase class.
 */
public class HieventWrapperBase {
    /**
     * HIEVENT_BASE.
     */
    public static final int HIEVENT_BASE = 950006000;

    /**
     * HIEVENT_DEVICE_OP.
     */
    public static final int HIEVENT_DEVICE_OP = 2;

    /**
     * HIEVENT_DEVICE_STATUS.
     */
    public static final int HIEVENT_DEVICE_STATUS = 3;

    /**
     * HIEVENT_DEVICE_TRANS.
     */
    public static final int HIEVENT_DEVICE_TRANS = 4;

    /**
     * HIEVENT_CONNECTION_ERROR.
     */
    public static final int HIEVENT_CONNECTION_ERROR = 100;

    /**
     * HIEVENT_PACKAGE_ERROR.
     */
    public static final int HIEVENT_PACKAGE_ERROR = 101;

    /**
     * HIEVENT_DEVICE_CONN_STATUS.
     */
    public static final int HIEVENT_DEVICE_CONN_STATUS = 102;

    /**
     * HIEVENT_SERVICE_CONN_STATUS.
     */
    public static final int HIEVENT_SERVICE_CONN_STATUS = 103;

    /**
     * HIEVENT_CAMERA_ERROR.
     */
    public static final int HIEVENT_CAMERA_ERROR = 200;

    /**
     * HIEVENT_CAMERA_OP.
     */
    public static final int HIEVENT_CAMERA_OP = 201;

    /**
     * HIEVENT_CAMERA_STATUS.
     */
    public static final int HIEVENT_CAMERA_STATUS = 202;

    /**
     * HIEVENT_AUDIO_ERROR.
     */
    public static final int HIEVENT_AUDIO_ERROR = 220;

    /**
     * HIEVENT_AUDIO_OP.
     */
    public static final int HIEVENT_AUDIO_OP = 221;

    /**
     * HIEVENT_HIPLAY_ERROR.
     */
    public static final int HIEVENT_HIPLAY_ERROR = 240;

    /**
     * HIEVENT_GAMECONTROLLER_ERROR.
     */
    public static final int HIEVENT_GAMECONTROLLER_ERROR = 260;

    /**
     * HIEVENT_GAMECONTROLLER_STATUS.
     */
    public static final int HIEVENT_GAMECONTROLLER_STATUS = 261;

    /**
     * HIEVENT_WEAR_ERROR.
     */
    public static final int HIEVENT_WEAR_ERROR = 280;

    /**
     * HIEVENT_WEAR_OP.
     */
    public static final int HIEVENT_WEAR_OP = 281;

    /**
     * HIEVENT_PADCOOP_STATUS.
     */
    public static final int HIEVENT_PADCOOP_STATUS = 300;
}
