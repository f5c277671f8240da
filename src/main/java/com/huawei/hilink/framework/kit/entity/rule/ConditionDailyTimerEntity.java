/*
 * Daily timer condition: a time of day plus the week days it applies to, which default to all
 * seven when the JSON omits daysOfWeek. Equality and hashing look only at time and daysOfWeek.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

public class ConditionDailyTimerEntity extends BaseConditionEntity implements Cloneable {
    /**
     * 每天定时时间
     */
    @JSONField(name = "time")
    public String time;
    /**
     * 一周中触发的日期，为1~7的集合，以逗号分开
     */
    @JSONField(name = "daysOfWeek")
    public String daysOfWeek = "1,2,3,4,5,6,7";

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConditionDailyTimerEntity{");
        sb.append("type='").append(type).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", mTime='").append(time).append('\'');
        sb.append(", mDaysOfWeek='").append(daysOfWeek).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * 重写equals方法，只判断其中的一部分成员相等就认为相等
     *
     * @param obj 参数
     * @return Boolean值
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof lets subclass instances compare equal. The inherited type, id and pushMsg are
        // ignored, and TextUtils.equals treats two null strings as equal.
        if (!(obj instanceof ConditionDailyTimerEntity)) {
            return false;
        }
        ConditionDailyTimerEntity dailyTimerEntity = (ConditionDailyTimerEntity) obj;
        return (TextUtils.equals(time, dailyTimerEntity.time) && TextUtils.equals(
                daysOfWeek, dailyTimerEntity.daysOfWeek));
    }

    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow field-by-field copy, which is allowed because the class
        // implements Cloneable.
        Object copy = super.clone();
        if (!(copy instanceof ConditionDailyTimerEntity)) {
            return null;
        }

        return (ConditionDailyTimerEntity) copy;
    }

    @Override
    public int hashCode() {
        // Adds the two string hashes, counting null as 0, so swapped values collide. Time "a" (97)
        // with days "b" (98) and time "b" with days "a" both give 195, yet they are unequal.
        int result = time != null ? time.hashCode() : 0;
        result = result + (daysOfWeek != null ? daysOfWeek.hashCode() : 0);
        return result;
    }
}
