/*
 * Push targeting limits read as the limitInfo part of PushInfo: target device brand, member
 * account, operating system and device type, all strings from JSON.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public final class LimitInfo implements Serializable {
    /**
     * 指定推送的目标手机品牌
     */
    @JSONField(name = "targetDeviceBrand")
    public String targetDeviceBrand;

    /**
     * 需要推送的终端用户账号
     */
    @JSONField(name = "toMember")
    public String toMember;

    /**
     * 指定推送的手机系统
     */
    @JSONField(name = "targetOS")
    public String targetOS;

    /**
     * 指定推送手机的类型
     */
    @JSONField(name = "targetDeviceType")
    public String targetDeviceType;


    /**
     * All four values are appended unmasked in declaration order, and each null prints as null.
     */
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("LimitInfo{");
        sb.append("mTargetDeviceBrand='").append(targetDeviceBrand).append('\'');
        sb.append(", mToMember=").append(toMember).append('\'');
        sb.append(", mTargetOS=").append(targetOS).append('\'');
        sb.append(", mTargetDeviceType=").append(targetDeviceType);
        sb.append('}');
        return sb.toString();
    }
}
