/*
 * Serializable fastjson bean pairing a trigger string with an integer valid time read from the
 * JSON key eValidTime.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 策略实体：触发标识与有效时间
 */
public final class StrategyEntity implements Serializable {
    @JSONField(name = "trigger")
    public String trigger;
    /**
     * If eValidTime is absent, the field keeps the int default 0.
     */
    @JSONField(name = "eValidTime")
    public int validTime;

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("StrategyEntity{");
        // The labels mTrigger and mValidTime differ from both the field names and the JSON keys.
        sb.append("mTrigger='").append(trigger).append('\'');
        sb.append(", mValidTime=").append(validTime);
        sb.append('}');
        return sb.toString();
    }
}
