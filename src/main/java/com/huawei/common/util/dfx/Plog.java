/*
 * Sends reliability trace points to the platform's android.util.Jlog.d(int, String), looked up
 * once by reflection when the class loads. If the class or method cannot be found, sLogMethod
 * stays null and each report only reaches the local debug log. Both debug overloads build a
 * message whose header carries the app's package name and, when a HitraceWrapper is given, its
 * chain id in hex. reportJlog then passes that message and the numeric event id to the platform
 * method.
 */
package com.huawei.common.util.dfx;

import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * dmsdp 可靠性指标打点日志
 *
 */
public class Plog {
    private static final String TAG = "DMSDPPlog";

    // 接续事件
    public static final int JLID_MSDP_ESTABLISH_CONTROL_SESSION = 10015;

    /**
     * Event ids are passed as jlid to debug. Each constant is distinct, and together they fill the
     * range 10012 to 10039.
     */
    public static final int JLID_MSDP_OPEN_CONTROL_SESSION = 10014;

    public static final int JLID_MSDP_OPEN_DATA_SESSION = 10016;

    // speaker audio event
    public static final int JLID_MSDP_SPEAKER_FIRST_BEGIN = 10012;
    public static final int JLID_MSDP_SPEAKER_SWITCH_BEGIN = 10013;
    public static final int JLID_MSDP_SPEAKER_WRITE_STREAM_BUFFER = 10017;
    public static final int JLID_MSDP_SPEAKER_FIRST_PACKET_SEND = 10018;
    public static final int JLID_MSDP_SPEAKER_FIRST_PACKET_RECV = 10019;
    public static final int JLID_MSDP_CONNECTION_FAILED = 10020;

    // mic audio event
    public static final int JLID_MSDP_MIC_FIRST_BEGIN = 10021;
    public static final int JLID_MSDP_MIC_SWITCH_BEGIN = 10022;
    public static final int JLID_MSDP_MIC_FIRST_PACKET_SEND = 10023;
    public static final int JLID_MSDP_MIC_FIRST_PACKET_RECV = 10024;

    /**
     * camera playing event
     */
    public static final int JLID_MSDP_CAMERA_FIRST_BEGIN = 10025;
    public static final int JLID_MSDP_CAMERA_FIRST_PACKET_SEND = 10026;
    public static final int JLID_MSDP_CAMERA_FIRST_PACKET_RECV = 10027;

    /**
     * wear sensor event
     */
    public static final int JLID_MSDP_WEAR_SENSOR_ENABLE_BEGIN = 10028;
    public static final int JLID_MSDP_WEAR_SENSOR_ENABLE_CONNECT = 10029;
    public static final int JLID_MSDP_WEAR_SENSOR_ENABLE_SYNC_SERVICE = 10030;
    public static final int JLID_MSDP_WEAR_SENSOR_ENABLE_START_SERVICE = 10031;
    public static final int JLID_MSDP_WEAR_CMD_REQUEST = 10032;
    public static final int JLID_MSDP_WEAR_CMD_CONFIRM = 10033;
    public static final int JLID_MSDP_WEAR_SENSOR_FAST_SUBSCRIBE = 10034;
    public static final int JLID_MSDP_WEAR_SENSOR_FAST_RECEIVE_FIRST = 10035;
    public static final int JLID_MSDP_WEAR_SENSOR_NORMAL_SUBSCRIBE = 10036;
    public static final int JLID_MSDP_WEAR_SENSOR_NORMAL_RECEIVE_FIRST = 10037;
    public static final int JLID_MSDP_WEAR_SENSOR_SLOW_SUBSCRIBE = 10038;
    public static final int JLID_MSDP_WEAR_SENSOR_SLOW_RECEIVE_FIRST = 10039;

    /**
     * Null when the reflective lookup failed. reportJlog checks it before every invoke, so a
     * failed lookup never throws later.
     */
    private static Method sLogMethod;

    static {
        try {
            // Resolves the static method d(int, String). Only the two lookup exceptions below are
            // caught, and each leaves sLogMethod null.
            sLogMethod = Class.forName("android.util.Jlog")
                    .getDeclaredMethod("d", int.class, String.class);
        } catch (NoSuchMethodException e) {
            DmsdpLog.logError(TAG, "NoSuchMethodException android.util.JLog Not supported~:" + e);
        } catch (ClassNotFoundException e) {
            DmsdpLog.logError(TAG,
                    "ClassNotFoundException android.util.JLog Not supported~:" + e);
        }
    }

    private static void reportJlog(int jlid, String logMsg) {
        // Logged locally first, so the message can still be seen on devices without Jlog.
        DmsdpLog.logDebug(TAG, logMsg);
        if (sLogMethod == null) {
            return;
        }

        try {
            // The null receiver works because d is static. jlid is autoboxed to Integer for the
            // varargs call.
            sLogMethod.invoke(null, jlid, logMsg);
        } catch (IllegalAccessException e) {
            DmsdpLog.logError(TAG, "IllegalAccessException when reportPerformanceRadar:" + e);
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps any exception thrown inside d itself.
            DmsdpLog.logError(TAG, "Some other exception when reportPerformanceRadar: " + e);
        }
    }

    private static String getFormatMsg(String msg, HitraceWrapper hitraceWrapper) {
        // Needs CommonUtil.getContext() to return a non-null context, or the dereference throws.
        // Example: package com.example.app gives "#ARG1:<com.example.app>".
        String header = "#ARG1:<" + CommonUtil.getContext().getApplicationInfo().packageName + ">";
        if (hitraceWrapper != null) {
            // Long.toHexString treats the id as unsigned. A chain id of 255 adds "#HTID:<ff>".
            header += "#HTID:<" + Long.toHexString(hitraceWrapper.getChainId()) + ">";
        }
        // The message is joined to the header with no separator, e.g.
        // "#ARG1:<com.example.app>#HTID:<ff>start".
        return header + msg;
    }

    /**
     * print logmsg to jlog
     *
     * @param jlid   trace point id
     * @param logMsg trace msg
     */
    public static void debug(int jlid, String logMsg) {
        String formatMsg = getFormatMsg(logMsg, null);
        reportJlog(jlid, formatMsg);
    }


    /**
     * print logmsg to jlog
     *
     * @param jlid   trace point id
     * @param logMsg trace msg
     */
    public static void debug(int jlid, String logMsg, HitraceWrapper hitraceWrapper) {
        // A null wrapper makes this identical to the two-argument form.
        String formatMsg = getFormatMsg(logMsg, hitraceWrapper);
        reportJlog(jlid, formatMsg);
    }

}
