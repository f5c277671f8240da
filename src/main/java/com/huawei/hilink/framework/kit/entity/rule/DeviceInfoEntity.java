/*
 * Identifies the device property that a device-data condition reads: a device type and the path to
 * its service or attribute. toString prints both, quoted, under m-prefixed labels.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public final class DeviceInfoEntity implements Serializable {
    /**
     * 设备类型
     */
    @JSONField(name = "devType")
    public String devType;
    /**
     * 服务、属性的路径
     */
    @JSONField(name = "path")
    public String path;

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("DeviceInfoEntity{");
        sb.append(", mDeviceType='").append(devType).append('\'');
        sb.append(", mPath='").append(path).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
