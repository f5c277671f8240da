/*
 * Holds the verification code reply to be sent to a device, along with activation state, the
 * application-device key psk, a timeout and the device id, all bound to JSON keys by fastjson.
 */
package com.huawei.hilink.framework.kit.entity.device;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.hilink.framework.kit.utils.MaskUtils;

/**
 * 获取要发送给设备的验证码信息返回
 */
public class VerifyCodeEntity {
    /**
     * 需要设置到设备的验证码
     */
    @JSONField(name = "verifyCode")
    public String verifyCode;
    /**
     * 是否激活
     */
    @JSONField(name = "activated")
    public boolean activated;
    /**
     * 激活时间
     */
    @JSONField(name = "activeTime")
    public long activeTime;
    /**
     * 应用和设备的联接密钥
     */
    @JSONField(name = "psk")
    public String psk;
    /**
     * 超时时间
     */
    @JSONField(name = "timeout")
    public String timeout;
    /**
     * 设备id
     */
    @JSONField(name = "devId")
    public String devId;

    /**
     * Only devId and psk pass through MaskUtils.maskSensitive. verifyCode, activated, activeTime
     * and timeout are appended as stored, and timeout is quoted because it is kept as a String.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GetVerifyCodeEntity{");
        sb.append("deviceId='").append(MaskUtils.maskSensitive(devId)).append('\'');
        sb.append(", verifyCode='").append(verifyCode).append('\'');
        sb.append(", activated=").append(activated);
        sb.append(", activeTime=").append(activeTime);
        sb.append(", psk='").append(MaskUtils.maskSensitive(psk)).append('\'');
        sb.append(", timeout='").append(timeout).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
