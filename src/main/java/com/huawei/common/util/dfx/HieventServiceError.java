/*
 * Reports service errors under the base id plus one, with two filters in front of the send. Two
 * codes are ignored outright, and the rest are rate-limited through one static timestamp shared by
 * every caller in the process. The limit therefore applies across all services and codes together,
 * not per service.
 */
package com.huawei.common.util.dfx;

import android.os.SystemClock;
import android.util.Log;

/**
 * This is HieventServiceError class.
 */
public class HieventServiceError {
    /**
     * Uptime in milliseconds of the last call that passed the code filter, or zero before any such
     * call; suppressed calls update it too.
     */
    private static long lastReportTime;

    /**
     * HIEVENT_SERVICE_ERROR.
     */
    public static final int HIEVENT_SERVICE_ERROR =
            HieventWrapperBase.HIEVENT_BASE + 1;

    /**
     * ERROR_CODE_DEVICE_NOTEXIST.
     */
    public static final int ERROR_CODE_DEVICE_NOTEXIST = 1;

    /**
     * ERROR_CODE_SERVICE_NOTEXIST.
     */
    public static final int ERROR_CODE_SERVICE_NOTEXIST = 2;

    /**
     * ERROR_CODE_SERVICE_ISCHANGING.
     */
    public static final int ERROR_CODE_SERVICE_ISCHANGING = 3;

    /**
     * ERROR_CODE_SERVICE_ABNORMAL.
     */
    public static final int ERROR_CODE_SERVICE_ABNORMAL = 4;

    /**
     * ERROR_CODE_SERVICE_LOST.
     */
    public static final int ERROR_CODE_SERVICE_LOST = 5;

    /**
     * ERROR_REPORT_GAPTIME.
     */
    private static final long ERROR_REPORT_GAPTIME = 10 * 1000;

    /**
     * OP_START.
     */
    public static final int OP_START = 1;

    /**
     * OP_STOP.
     */
    public static final int OP_STOP = 2;

    /**
     * Report service error.
     *
     * @param businessId   businessId
     * @param deviceId     deviceId
     * @param serviceType  serviceType
     * @param serviceRole  serviceRole
     * @param optype       optype
     * @param errorCode errorCode
     */
    public static void reportError(int businessId, int deviceId, int serviceType, int serviceRole,
                                   int optype, int errorCode) {
        // Codes 4 and 1 return before the timer is touched, so they neither send nor delay later
        // reports.
        if (errorCode == ERROR_CODE_SERVICE_ABNORMAL || errorCode == ERROR_CODE_DEVICE_NOTEXIST) {
            return;
        }

        if (lastReportTime == 0) {
            lastReportTime = SystemClock.uptimeMillis();
        } else {
            long curr = SystemClock.uptimeMillis();
            // The gap is measured from the previous accepted call, whether it sent or not. With
            // calls at uptimes 1000, 5000 and 16000 ms, the first sends and stores 1000. The
            // second sees 4000, below 10000, so it stores 5000 and only logs. The third sees 11000
            // and sends.
            long gapped = curr - lastReportTime;
            lastReportTime = curr;
            if (gapped < ERROR_REPORT_GAPTIME) {
                Log.i("DMSDP", "HieventServiceError report too frequent errorcode: "
                        + errorCode + " serviceType: " + serviceType);
                return;
            }
        }

        HieventWrapper event = new HieventWrapper(HIEVENT_SERVICE_ERROR);
        event.putInt("businessId", businessId);
        event.putInt("deviceType", deviceId);
        event.putInt("serviceType", serviceType);
        event.putInt("serviceUseType", serviceRole);
        event.putInt("optype", optype);
        event.putErrorcode(errorCode);
        event.report();
    }
}
