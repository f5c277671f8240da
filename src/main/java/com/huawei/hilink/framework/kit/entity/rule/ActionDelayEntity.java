/*
 * Delay action that adds a time value to the shared action fields. toString prints only time, so
 * time 500 gives "ActionDelayEntity{, time=500}" and leaves out type, id and transInfo.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

public class ActionDelayEntity extends BaseActionEntity {
    /**
     * 延时时间
     */
    @JSONField(name = "time")
    public long time;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ActionDelayEntity{");
        builder.append(", time=").append(time);
        builder.append('}');
        return builder.toString();
    }
}
