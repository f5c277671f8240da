/*
 * Device command action that names the target device by devId and devType and carries the command
 * as a nested CmdEntity.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.hilink.framework.kit.utils.MaskUtils;

public class ActionDeviceCmdEntity extends BaseActionEntity {
    /**
     * 设备ID
     */
    @JSONField(name = "devId")
    public String devId;
    /**
     * 设备类型
     */
    @JSONField(name = "devType")
    public String devType;
    /**
     * 设备执行命令
     */
    @JSONField(name = "cmd")
    public CmdEntity cmd;

    /**
     * Masks devId, appends cmd through CmdEntity's toString, and leaves out the inherited type, id
     * and transInfo. The labels use m-prefixed names rather than the JSON keys.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ActionDeviceCmdEntity{");
        sb.append(", mDeviceId='").append(MaskUtils.maskSensitive(devId)).append('\'');
        sb.append(", mDeviceType='").append(devType).append('\'');
        sb.append(", mCommand=").append(cmd);
        sb.append('}');
        return sb.toString();
    }
}
