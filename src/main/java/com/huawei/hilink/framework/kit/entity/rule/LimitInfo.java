package com.huawei.hilink.framework.kit.entity.rule;

import com.a.a.a.b;

import java.io.Serializable;

public final class LimitInfo implements Serializable {
    /**
     * 指定推送的目标手机品牌
     */
    @b(b = "targetDeviceBrand")
    public String targetDeviceBrand;

    /**
     * 需要推送的终端用户账号
     */
    @b(b = "toMember")
    public String toMember;

    /**
     * 指定推送的手机系统
     */
    @b(b = "targetOS")
    public String targetOS;

    /**
     * 指定推送手机的类型
     */
    @b(b = "targetDeviceType")
    public String targetDeviceType;


    @Override
    public final String toString() {
        // All four targeting fields print unmasked, and a null field prints as null.
        final StringBuilder sb = new StringBuilder("LimitInfo{");
        sb.append("mTargetDeviceBrand='").append(targetDeviceBrand).append('\'');
        sb.append(", mToMember=").append(toMember).append('\'');
        sb.append(", mTargetOS=").append(targetOS).append('\'');
        sb.append(", mTargetDeviceType=").append(targetDeviceType);
        sb.append('}');
        return sb.toString();
    }
}
