package com.huawei.hilink.framework.kit.entity.rule;

import com.a.a.a.b;
import com.huawei.hilink.framework.kit.utils.MaskUtils;

public class ActionDeviceCmdEntity extends BaseActionEntity {
    /**
     * 设备ID
     */
    @b(b = "devId")
    public String devId;
    /**
     * 设备类型
     */
    @b(b = "devType")
    public String devType;
    /**
     * 设备执行命令
     */
    @b(b = "cmd")
    public CmdEntity cmd;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ActionDeviceCmdEntity{");
        // devId goes through MaskUtils.maskSensitive. Inherited type, id and transInfo are not
        // printed, and the labels use m-prefixed names.
        sb.append(", mDeviceId='").append(MaskUtils.maskSensitive(devId)).append('\'');
        sb.append(", mDeviceType='").append(devType).append('\'');
        sb.append(", mCommand=").append(cmd);
        sb.append('}');
        return sb.toString();
    }
}
