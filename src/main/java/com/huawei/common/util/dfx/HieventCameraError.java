/*
 * Reports camera failures as a single event under the camera error id, the shared base plus the
 * camera offset. The caller supplies a camera id, an operation kind from the OP_TYPE_ constants
 * and a code from the ERROR_CODE_ constants. The codes are declared out of numeric order but cover
 * 1 through 12 with no gaps or repeats, so a new code should take 13. Nothing is checked or
 * filtered: every call produces one event.
 */
package com.huawei.common.util.dfx;

/**
 * This is HieventCameraError class.
 */
public class HieventCameraError {
    /**
     * HIEVENT_CAMERA_ERROR.
     */
    public static final int HIEVENT_CAMERA_ERROR = HieventWrapperBase.HIEVENT_BASE + HieventWrapperBase.HIEVENT_CAMERA_ERROR;

    /**
     * ERROR_CODE_CAMERAOP_ILLEGALARG.
     */
    public static final int ERROR_CODE_CAMERAOP_ILLEGALARG = 2;

    /**
     * ERROR_CODE_CAMERAOP_FAILED.
     */
    public static final int ERROR_CODE_CAMERAOP_FAILED = 1;

    /**
     * ERROR_CODE_CAMERAOP_INUSE.
     */
    public static final int ERROR_CODE_CAMERAOP_INUSE = 3;

    /**
     * ERROR_CODE_CAMERAOP_MAXINUSE.
     */
    public static final int ERROR_CODE_CAMERAOP_MAXINUSE = 4;

    /**
     * ERROR_CODE_CAMERAOP_NOTSUPPORT.
     */
    public static final int ERROR_CODE_CAMERAOP_NOTSUPPORT = 5;

    /**
     * ERROR_CODE_DISABLEFAILED.
     */
    public static final int ERROR_CODE_DISABLEFAILED = 6;

    /**
     * ERROR_CODE_SWITCH_REQUEST.
     */
    public static final int ERROR_CODE_SWITCH_REQUEST = 12;

    /**
     * ERROR_CODE_SWITCH_OPENCTRL.
     */
    public static final int ERROR_CODE_SWITCH_OPENCTRL = 7;

    /**
     * ERROR_CODE_SWITCH_OPENDATA.
     */
    public static final int ERROR_CODE_SWITCH_OPENDATA = 9;

    /**
     * ERROR_CODE_SWITCH_CONFIGSTREAM.
     */
    public static final int ERROR_CODE_SWITCH_CONFIGSTREAM = 8;

    /**
     * ERROR_CODE_SWITCH_DATAERROR.
     */
    public static final int ERROR_CODE_SWITCH_DATAERROR = 11;

    /**
     * ERROR_CODE_SWITCH_FAIL.
     */
    public static final int ERROR_CODE_SWITCH_FAIL = 10;

    /**
     * OP_TYPE_ENABLE.
     */
    public static final int OP_TYPE_ENABLE = 1;

    /**
     * OP_TYPE_DISABLE.
     */
    public static final int OP_TYPE_DISABLE = 2;

    /**
     * OP_TYPE_SWITCH.
     */
    public static final int OP_TYPE_SWITCH = 3;

    /**
     * OP_TYPE_CAMERA.
     */
    public static final int OP_TYPE_CAMERA = 4;

    /**
     * Report camera error.
     *
     * @param cameraId cameraId
     * @param optype optype
     * @param errorCode errorCode
     */
    public static void reportError(int cameraId, int optype, int errorCode) {
        // A fresh wrapper per call means no field value carries over from an earlier report.
        HieventWrapper event = new HieventWrapper(HIEVENT_CAMERA_ERROR);
        event.putInt("cameraid", cameraId);
        // The keys are plain strings written into the event as they are, so renaming one changes
        // the field name the reported event carries.
        event.putInt("optype", optype);
        event.putErrorcode(errorCode);
        event.report();
    }
}
