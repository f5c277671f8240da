/*
 * Common fields for every rule action: type, id and transInfo, read from JSON by fastjson. The
 * four action classes extend it, and RuleEntity keeps its actions as a list of this type. Each
 * subclass shown replaces this toString with its own.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.hilink.framework.kit.entity.TransInfoEntity;

import java.io.Serializable;

public class BaseActionEntity implements Serializable {
    /**
     * 动作类型
     */
    @JSONField(name = "type")
    public String type;
    /**
     * 动作ID
     */
    @JSONField(name = "id")
    public String id;
    /**
     * 透传信息
     */
    @JSONField(name = "transInfo")
    public TransInfoEntity transInfo;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BaseActionEntity{");
        sb.append("type='").append(type).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", transInfo=").append(transInfo);
        sb.append('}');
        return sb.toString();
    }
}
