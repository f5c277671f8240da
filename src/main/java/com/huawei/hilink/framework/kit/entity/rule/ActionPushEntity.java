/*
 * Push notification action whose pushInfo nests the message template, the click behaviour and the
 * target limits. toString prints the inherited type and id plus pushInfo, and leaves out
 * transInfo.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

public class ActionPushEntity extends BaseActionEntity {
    /**
     * 通知执行体
     */
    @JSONField(name = "pushInfo")
    public PushInfo pushInfo;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ActionPushEntity={");
        sb.append("type='").append(type).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", pushInfo").append(pushInfo);
        sb.append('}');
        return sb.toString();
    }
}
