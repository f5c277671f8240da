/*
 * Holds one record of an API call (package, version, service, API name, timestamp, result and cost
 * time) and can fill itself from an untyped map. Typed reads fall back to an empty string or to -1
 * when a key is missing or holds the wrong type.
 */
package com.huawei.dmsdpdevice.session;

import java.util.Map;

/**
 * api调用记录类
 *
 */
public final class ApiCallRecord {

    /**
     * 包名
     */
    public String packageName;

    /**
     * api版本
     */
    public String version;

    /**
     * 服务名
     */
    public String serviceName;

    /**
     * api 名
     */
    public String apiName;

    /**
     * 时间戳
     */
    public long timestamp;

    /**
     * 执行结果
     */
    public int result;

    /**
     * 耗时
     */
    public int costTime;

    /**
     * 初始化
     */
    public ApiCallRecord() {
    }

    /**
     * 构造函数
     *
     * @param data 数据
     */
    public ApiCallRecord(final Map data) {
        // A null or empty map leaves every field at its Java default: the strings stay null and
        // the numbers stay 0.
        if (data == null || data.isEmpty()) {
            return;
        }

        // Each string field becomes "" rather than null when its key is absent or holds a
        // non-String value.
        packageName = readString(data, "package");
        version = readString(data, "version");
        serviceName = readString(data, "service");
        apiName = readString(data, "apiName");
        // The timestamp is the moment of construction, not a value read from the map.
        timestamp = System.currentTimeMillis();
        int tmpData = readInt(data, "result");
        // -1 is the "absent or not an Integer" sentinel from readInt, so a stored -1 also leaves
        // result at 0.
        if (tmpData != -1) {
            result = tmpData;
        }
        tmpData = readInt(data, "costTime");
        if (tmpData != -1) {
            costTime = tmpData;
        }
    }

    private static String readString(final Map data, final String key) {
        Object object = data.get(key);
        if (object == null || !(object instanceof String)) {
            return "";
        }
        return (String) object;
    }

    private static int readInt(final Map data, final String key) {
        Object object = data.get(key);
        if (object == null || !(object instanceof Integer)) {
            return -1;
        }
        return (Integer) object;
    }
}
