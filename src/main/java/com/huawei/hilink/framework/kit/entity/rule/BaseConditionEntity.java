/*
 * Base for rule conditions, holding the type, id and pushMsg fields that the timer, device-data
 * and no-detection conditions inherit. RuleEntity stores its conditions as a list of this type.
 * toString prints the three base fields.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 管线基类实体
 */
public class BaseConditionEntity implements Serializable {
    /**
     * 规则类型
     */
    @JSONField(name = "type")
    public String type;
    /**
     * 管线ID
     */
    @JSONField(name = "id")
    public String id;
    /**
     * App推送消息
     */
    @JSONField(name = "pushMsg")
    public String pushMsg;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BaseActionEntity{");
        sb.append("type='").append(type).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", pushMsg='").append(pushMsg).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
