package com.huawei.hilink.framework.kit.entity.rule;

import com.a.a.a.b;

public class ActionRuleEntity extends BaseActionEntity {
    /**
     * 规则id
     */
    @b(b = "ruleId")
    public String ruleId;
    /**
     * 命令
     */
    @b(b = "cmd")
    public String cmd;

    @Override
    public String toString() {
        // Only ruleId and cmd are printed; inherited type, id and transInfo are left out.
        final StringBuilder sb = new StringBuilder("ActionRuleEntity{");
        sb.append(", mRuleId='").append(ruleId).append('\'');
        sb.append(", mCommand='").append(cmd).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
