package com.huawei.hilink.framework.kit.entity.mqtt;

import com.a.a.a.b;

import java.io.Serializable;

// 设备透传的MQTT消息
public class MqttMsg implements Serializable {
    // Header
    @b(b = "header")
    public MqttResHeaderEntity header;

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("MqttMsg{");
        // Prints the header through its own toString. A null header prints as null.
        sb.append("header=").append(header);
        sb.append('}');
        return sb.toString();
    }
}
