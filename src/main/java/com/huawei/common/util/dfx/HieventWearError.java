/*
 * Sends one wear error event per call, under the shared base plus the wear offset. The event
 * carries a protocol filter value, a duration and a code from the ERROR_CODE_ constants, with no
 * filtering or rate limiting.
 */
package com.huawei.common.util.dfx;

/**
 * This is HieventWearError class.
 */
public class HieventWearError {
    /**
     * HIEVENT_WEAR_ERROR.
     */
    public static final int HIEVENT_WEAR_ERROR = HieventWrapperBase.HIEVENT_BASE + HieventWrapperBase.HIEVENT_WEAR_ERROR;

    /**
     * ERROR_CODE_PACKAGEHEAD.
     */
    public static final int ERROR_CODE_PACKAGEHEAD = 1;

    /**
     * ERROR_CODE_INVALIDTYPE.
     */
    public static final int ERROR_CODE_INVALIDTYPE = 2;

    /**
     * ERROR_CODE_DISCOVERFAILED.
     */
    public static final int ERROR_CODE_DISCOVERFAILED = 3;

    /**
     * ERROR_CODE_SERVICENOTEXIST.
     */
    public static final int ERROR_CODE_SERVICENOTEXIST = 4;

    /**
     * reportError.
     *
     * @param protolcol protolcol
     * @param costTime costTime
     * @param errorCode errorCode
     */
    public static void reportError(int protolcol, int costTime, int errorCode) {
        HieventWrapper event = new HieventWrapper(HIEVENT_WEAR_ERROR);
        event.putInt("protocolFilter", protolcol);
        // costTime is a plain int, so the caller chooses its unit and must keep it within int
        // range.
        event.putInt("costTime", costTime);
        event.putErrorcode(errorCode);
        event.report();
    }
}
