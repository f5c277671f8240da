/*
 * One-shot timer condition: a trigger date-time string and an integer result strategy. Equality
 * and hashing are based on those two fields alone.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

public class ConditionOnceTimerEntity extends BaseConditionEntity {
    /**
     * 触发时间
     */
    @JSONField(name = "triggerDateTime")
    public String triggerDateTime;
    /**
     * 结果策略
     */
    @JSONField(name = "resultStrategy")
    public int resultStrategy;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConditionOnceTimerEntity{");
        sb.append("type='").append(type).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", mTriggerDateTime='").append(triggerDateTime).append('\'');
        sb.append(", mResultStrategy='").append(resultStrategy).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof lets subclasses compare equal. TextUtils.equals matches two null trigger
        // times, and the base fields type, id and pushMsg are ignored.
        if (!(obj instanceof ConditionOnceTimerEntity)) {
            return false;
        }
        ConditionOnceTimerEntity onceTimerEntity = (ConditionOnceTimerEntity) obj;
        return (TextUtils.equals(triggerDateTime, onceTimerEntity.triggerDateTime)
                && (resultStrategy == onceTimerEntity.resultStrategy));
    }

    @Override
    public int hashCode() {
        // Sum of the string hash (0 for null) and the strategy. A null time with strategy 2 gives
        // 2, and "a" with 1 and "b" with 0 both give 98, though they are unequal.
        return (triggerDateTime != null ? triggerDateTime.hashCode() : 0) + resultStrategy;
    }
}
