/*
 * Serializable fastjson bean describing a time window and the days it applies to, all as strings.
 * A key missing from the JSON keeps its default: both times are "00:00", and daysOfWeek is
 * "2,3,4,5,6,7,1", seven comma-separated numbers. No parsing or validation of these strings
 * happens here.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 时间范围，时间段
 */
public class TimeRangeEntity implements Serializable {
    // 开始时间
    @JSONField(name = "startTime")
    public String startTime = "00:00";
    // 结束时间
    @JSONField(name = "endTime")
    public String endTime = "00:00";
    // 有效星期
    @JSONField(name = "daysOfWeek")
    public String daysOfWeek = "2,3,4,5,6,7,1";

    @Override
    public String toString() {
        // Each string value is printed inside single quotes, and null prints as null.
        final StringBuilder sb = new StringBuilder("TimeRangeEntity{");
        sb.append("startTime='").append(startTime).append('\'');
        sb.append(", endTime='").append(endTime).append('\'');
        sb.append(", daysOfWeek='").append(daysOfWeek).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
