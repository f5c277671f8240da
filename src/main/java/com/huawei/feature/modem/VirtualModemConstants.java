/*
 * Shared constants for the virtual modem: native message sizes built from the device id and name
 * lengths, retry limits, state codes, service levels and native result codes. It also holds two
 * feature switches that are read from system properties once, when the class loads.
 */
package com.huawei.feature.modem;

import com.huawei.android.os.SystemPropertiesEx;

public class VirtualModemConstants {
    // 虚拟Modem模块和后台模块消息结构最大长度
    public static final int MAX_DEVICE_ID_LEN = 128;
    public static final int MAX_DEVICE_NAME_LEN = 64;
    /**
     * 128 + 4 = 132 bytes: one device id plus four bytes.
     */
    public static final int NATIVE_COMM_REQ_MSG_LEN = MAX_DEVICE_ID_LEN + 4;
    public static final int NATIVE_COMM_RSP_MSG_LEN = MAX_DEVICE_ID_LEN + 4;
    /**
     * 128 + 64 + 4 = 196 bytes: a device id, a device name and four bytes.
     */
    public static final int NATIVE_SERVICE_START_REQ_MSG_LEN = MAX_DEVICE_ID_LEN + MAX_DEVICE_NAME_LEN + 4;
    public static final int NATIVE_LOCAL_DEVICE_UPT_MSG_LEN = MAX_DEVICE_ID_LEN + MAX_DEVICE_NAME_LEN + 4;
    /**
     * 64 + 4 = 68, so in a 196-byte local device update the device id occupies bytes 68 to 195.
     */
    public static final int NATIVE_LOCAL_DEVICE_ID_OFFSET = MAX_DEVICE_NAME_LEN + 4;
    public static final int NATIVE_LINK_INFO_UPT_MSG_LEN = MAX_DEVICE_ID_LEN + 4;
    public static final int NATIVE_SERVICE_STATE_IND_LEN = MAX_DEVICE_ID_LEN + 4;

    /**
     * Used together with RETRY_INIT_NATIVE_MAX_COUNT, which caps retries at 5.
     */
    public static final int RETRY_INIT_NATIVE_TIME = 1000;
    public static final int RETRY_INIT_NATIVE_MAX_COUNT = 5;
    public static final int VM_MAX_SERVICE_NUM = 2;
    public static final int MAX_MODEMID_SET = 17;
    // 虚拟Modem状态
    public static final int VM_STATE_NONE = 0;
    /**
     * States run from 0 to 6, from start request through use and pending to stop done.
     */
    public static final int VM_STATE_START_SEND = 1;
    public static final int VM_STATE_START_DONE = 2;
    public static final int VM_STATE_USING = 3;
    public static final int VM_STATE_PENDING = 4;
    public static final int VM_STATE_STOP_SEND = 5;
    public static final int VM_STATE_STOP_DONE = 6;
    public static final String LOCAL_PACKAGE_NAME = "com.huawei.feature.modem";
    public static final int NO_SERVICE = 0;
    public static final int NORMAL_SERVICE = 1;
    public static final int LIMITED_SERVICE = 2;

    /**
     * Native results use 1 for success and 0 for failure, the reverse of the 0-means-success codes
     * the service module returns.
     */
    public static final int NATIVE_SUCCESS = 1;
    public static final int NATIVE_FAIL = 0;

    /**
     * Defaults to false when the property is unset.
     */
    public static final boolean IS_IN_FEATURE_VIRTUAL_MODEM_FULL =
            SystemPropertiesEx.getBoolean("hw_sc.virtual_modem_switch", false);

    public static final boolean IS_BOOSTER_ENABLE = SystemPropertiesEx.getBoolean("ro.config.hw_booster", true);
}
