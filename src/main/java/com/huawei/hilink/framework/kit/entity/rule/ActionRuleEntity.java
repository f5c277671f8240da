/*
 * Action that targets another rule by ruleId, with a command held as a plain string rather than
 * the structured CmdEntity used by device actions. toString prints those two fields only, without
 * the inherited ones.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

public class ActionRuleEntity extends BaseActionEntity {
    /**
     * 规则id
     */
    @JSONField(name = "ruleId")
    public String ruleId;
    /**
     * 命令
     */
    @JSONField(name = "cmd")
    public String cmd;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ActionRuleEntity{");
        sb.append(", mRuleId='").append(ruleId).append('\'');
        sb.append(", mCommand='").append(cmd).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
