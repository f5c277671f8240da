/*
 * Condition that carries only a free-text description on top of the base condition fields.
 * toString prints type, id and description and leaves out the inherited pushMsg.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

public class ConditionNoDetectedEntity extends BaseConditionEntity {
    /**
     * 描述
     */
    @JSONField(name = "description")
    public String description;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConditionNoDetectedEntity{");
        sb.append("type='").append(type).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", mDescription='").append(description).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
