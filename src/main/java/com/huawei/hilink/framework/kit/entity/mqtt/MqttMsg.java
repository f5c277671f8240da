/*
 * Wraps a device MQTT message whose only mapped part is its header. toString delegates to the
 * header's own toString and prints "null" when the header is absent.
 */
package com.huawei.hilink.framework.kit.entity.mqtt;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

// 设备透传的MQTT消息
public class MqttMsg implements Serializable {
    // Header
    @JSONField(name = "header")
    public MqttResHeaderEntity header;

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("MqttMsg{");
        sb.append("header=").append(header);
        sb.append('}');
        return sb.toString();
    }
}
