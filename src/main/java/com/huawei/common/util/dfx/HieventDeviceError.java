/*
 * Reports device-level failures under the bare shared base id, with no offset added. Every public
 * method ends in reportError, which fills four fields (protocol, app name, device type, error
 * code) and decides whether to send. The helper methods each fix the error code and fill the
 * fields they have no value for with Integer.MAX_VALUE or an empty app name before calling it.
 */
package com.huawei.common.util.dfx;

/**
 * This is HieventDeviceError class.
 */
public class HieventDeviceError {
    /**
     * HIEVENT_DEVICE_ERROR.
     */
    private static final int HIEVENT_DEVICE_ERROR = HieventWrapperBase.HIEVENT_BASE;

    /**
     * ERROR_CODE_SESSION_ABNORMAL_DISCONNECT.
     */
    public static final int ERROR_CODE_SESSION_ABNORMAL_DISCONNECT = 1;

    /**
     * ERROR_CODE_DEVICE_ABNORMAL_DISCONNECT.
     */
    public static final int ERROR_CODE_DEVICE_ABNORMAL_DISCONNECT = 2;

    /**
     * ERROR_CODE_APP_ABNORMAL_DISCONNECT.
     */
    public static final int ERROR_CODE_APP_ABNORMAL_DISCONNECT = 3;

    /**
     * ERROR_CODE_DISCOVER_FAILED.
     */
    public static final int ERROR_CODE_DISCOVER_FAILED = 4;

    /**
     * Report disconnect error.
     *
     * @param opType opType
     * @param protocol protocol
     * @param appName appName
     * @param errorCode errorCode
     */
    public static void reportError(int opType, int protocol, String appName, int errorCode) {
        // The three abnormal-disconnect codes (1 to 3) end the call with no event; every other
        // code, such as ERROR_CODE_DISCOVER_FAILED (4), is sent.
        switch (errorCode) {
            case ERROR_CODE_SESSION_ABNORMAL_DISCONNECT:
            case ERROR_CODE_DEVICE_ABNORMAL_DISCONNECT:
            case ERROR_CODE_APP_ABNORMAL_DISCONNECT:
                break;
            default:
                HieventWrapper event = new HieventWrapper(HIEVENT_DEVICE_ERROR);
                event.putInt("protocol", protocol);
                event.putString("appName", appName);
                // The opType argument is stored under the deviceType key, which is how the
                // disconnect helpers pass their device type through the opType parameter.
                event.putInt("deviceType", opType);
                event.putErrorcode(errorCode);
                event.report();
                break;
        }
    }

    /**
     * reportDiscoverResult.
     *
     * @param errorcode errorcode
     * @param scenceId scenceId
     */
    public static void reportDiscoverResult(int errorcode, int scenceId) {
        // Zero counts as success and sends nothing. Any non-zero result, negative ones included,
        // is reported as a discovery failure with the scene id in the protocol field, and the
        // result value itself is not included. For example, reportDiscoverResult(-3, 2) sends
        // protocol 2, deviceType Integer.MAX_VALUE, an empty appName and errorcode 4.
        if (errorcode == 0) {
            return;
        }
        int opType = Integer.MAX_VALUE;
        int protocol = scenceId;
        String appName = "";
        int errorCode = ERROR_CODE_DISCOVER_FAILED;
        HieventDeviceError.reportError(opType, protocol, appName, errorCode);
    }

    /**
     * reportSessionAbDisconnect.
     *
     * @param deviceType deviceType
     */
    public static void reportSessionAbDisconnect(int deviceType) {
        int opType = deviceType;
        int protocol = Integer.MAX_VALUE;
        String appName = "";
        int errorCode = ERROR_CODE_SESSION_ABNORMAL_DISCONNECT;
        HieventDeviceError.reportError(opType, protocol, appName, errorCode);
    }

    /**
     * reportDeviceAbDisconnect.
     *
     * @param deviceType deviceType
     */
    public static void reportDeviceAbDisconnect(int deviceType) {
        int opType = deviceType;
        int protocol = Integer.MAX_VALUE;
        String appName = "";
        int errorCode = ERROR_CODE_DEVICE_ABNORMAL_DISCONNECT;
        HieventDeviceError.reportError(opType, protocol, appName, errorCode);
    }

    /**
     * reportAppAbDisconnect.
     *
     * @param packageName packageName
     */
    public static void reportAppAbDisconnect(String packageName) {
        int opType = Integer.MAX_VALUE;
        int protocol = Integer.MAX_VALUE;
        String appName = packageName;
        int errorCode = ERROR_CODE_APP_ABNORMAL_DISCONNECT;
        HieventDeviceError.reportError(opType, protocol, appName, errorCode);
    }
}
