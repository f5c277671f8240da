package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public final class CmdEntity implements Serializable {
    /**
     * 设备执行命令类型
     */
    @JSONField(name = "messageType")
    public String messageType;

    /**
     * JSON格式的命令内容
     */
    @JSONField(name = "messageBody")
    public JSONObject messageBody;

    /**
     * 服务ID
     */
    @JSONField(name = "sid")
    public String sid;

    /**
     * 获取body内容
     *
     * @return body内容，没有时为null
     */
    @JSONField(name = "messageBody")
    public final JSONObject getMessageBody() {
        // Returns null when there is no body. Otherwise it returns a copy made by messageBody.clone(),
        // not the field itself.
        if (messageBody == null) {
            return null;
        } else {
            return (JSONObject) messageBody.clone();
        }
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("CMDEntity{");
        sb.append("mMessageType='").append(messageType).append('\'');
        // messageBody prints through its own toString, inside single quotes.
        sb.append(", mMessageBody='").append(messageBody).append('\'');
        sb.append(", mServiceId='").append(sid).append('\'');
        sb.append('}');
        return sb.toString();
    }


}
