/*
 * Holds codes for two kinds of events, connection errors and packaging errors, each sent under its
 * own private id built from the shared base plus an offset. The connection codes and the cipher
 * codes reuse the same small integers. For instance, 4 is both a data transfer error and an
 * illegal block size, and 6 is both a reconnect limit and an invalid algorithm parameter. A code
 * therefore means something only together with the event it is sent with. reportConnError filters
 * by code, while reportPacakgeError sends whatever it gets.
 */
package com.huawei.common.util.dfx;

/**
 * This is HieventConnError class.
 */
public class HieventConnError {
    /**
     * HIEVENT_CONN_ERROR.
     */
    private static final int HIEVENT_CONN_ERROR = HieventWrapperBase.HIEVENT_BASE + HieventWrapperBase.HIEVENT_CONNECTION_ERROR;

    /**
     * HIEVENT_PACKAGE_ERROR.
     */
    private static final int HIEVENT_PACKAGE_ERROR = HieventWrapperBase.HIEVENT_BASE + HieventWrapperBase.HIEVENT_PACKAGE_ERROR;

    /**
     * ERROR_CODE_CONN_TIMEOUOT.
     */
    public static final int ERROR_CODE_CONN_TIMEOUOT = 1;

    /**
     * ERROR_CODE_KA_TIMEOUT.
     */
    public static final int ERROR_CODE_KA_TIMEOUT = 2;

    /**
     * ERROR_CODE_RECONN_MAX.
     */
    public static final int ERROR_CODE_RECONN_MAX = 3;

    /**
     * ERROR_CODE_DATATRANS_ERROR.
     */
    public static final int ERROR_CODE_DATATRANS_ERROR = 4;

    /**
     * ERROR_CODE_ILLEGALBLOCKSIZE.
     */
    public static final int ERROR_CODE_ILLEGALBLOCKSIZE = 4;

    /**
     * ERROR_CODE_BADPADDING.
     */
    public static final int ERROR_CODE_BADPADDING = 5;

    /**
     * ERROR_CODE_DATATRANS_RECONNMAX.
     */
    public static final int ERROR_CODE_DATATRANS_RECONNMAX = 6;

    /**
     * ERROR_CODE_INVALIDALGOPARA.
     */
    public static final int ERROR_CODE_INVALIDALGOPARA = 6;

    /**
     * ERROR_CODE_SOCKET_ERROR.
     */
    public static final int ERROR_CODE_SOCKET_ERROR = 8;

    /**
     * ERROR_CODE_CONTROLTRANS_ERROR.
     */
    public static final int ERROR_CODE_CONTROLTRANS_ERROR = 7;

    /**
     * ERROR_CODE_NOSUCH_ALGORITHM.
     */
    public static final int ERROR_CODE_NOSUCH_ALGORITHM = 1;

    /**
     * ERROR_CODE_NOSUCHPADDING.
     */
    public static final int ERROR_CODE_NOSUCHPADDING = 2;

    /**
     * ERROR_CODE_INVALIDKEY.
     */
    public static final int ERROR_CODE_INVALIDKEY = 3;

    /**
     * ERROR_CODE_SERVICE_ABDISCONNECT.
     */
    public static final int ERROR_CODE_SERVICE_ABDISCONNECT = 5;

    /**
     * OP_TYPE_ENCRYPT.
     */
    public static final int OP_TYPE_ENCRYPT = 1;

    /**
     * OP_TYPE_DECRYPT.
     */
    public static final int OP_TYPE_DECRYPT = 2;

    /**
     * OP_TYPE_ENCODE.
     */
    public static final int OP_TYPE_ENCODE = 3;

    /**
     * OP_TYPE_DECODE.
     */
    public static final int OP_TYPE_DECODE = 4;

    /**
     * Report connect error.
     *
     * @param sessionId sessionId
     * @param errorCode errorCode
     * @param netErrorCode netErrorCode
     */
    public static void reportConnError(int sessionId, int errorCode, int netErrorCode) {
        // Only ERROR_CODE_SOCKET_ERROR (8) leads to an event; every other code falls to the
        // default branch and returns without an event or a log line. For example,
        // reportConnError(5, 8, -1) sends sessionid 5, neterrocode -1 and errorcode 8, while
        // reportConnError(5, 1, -1) sends nothing.
        switch (errorCode) {
            case ERROR_CODE_SOCKET_ERROR: {
                HieventWrapper event = new HieventWrapper(HIEVENT_CONN_ERROR);
                event.putInt("sessionid", sessionId);
                event.putInt("neterrocode", netErrorCode);
                event.putErrorcode(errorCode);
                event.report();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Report package error.
     *
     * @param optype optype
     * @param errorCode errorCode
     */
    public static void reportPacakgeError(int optype, int errorCode) {
        // There is no filtering here: each call sends one package error event with the operation
        // kind from the OP_TYPE_ constants and the code.
        HieventWrapper event = new HieventWrapper(HIEVENT_PACKAGE_ERROR);
        event.putInt("optype", optype);
        event.putErrorcode(errorCode);
        event.report();
    }
}
