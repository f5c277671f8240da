/*
 * Extends the added-device record with a localName. Equality is inherited unchanged, so localName
 * plays no part. Hashing uses only deviceId, which still agrees with equals because equal records
 * always share deviceId. toString prints localName alone.
 */
package com.huawei.hilink.framework.kit.entity.device;

import com.alibaba.fastjson.annotation.JSONField;

public class BleDeviceInfo extends AddDeviceInfo {
    /**
     * 设备本地名
     */
    @JSONField(name = "localName")
    public String localName;

    @Override
    public int hashCode() {
        int result = deviceId != null ? deviceId.hashCode() : 0;
        return result;
    }

    @Override
    public boolean equals(Object object) {
        return super.equals(object);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AddBleDeviceInfo{");
        sb.append("localName='").append(localName).append('\'').append('}');
        return sb.toString();
    }
}
