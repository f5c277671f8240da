/*
 * Header of an MQTT message: the category, notifyType and serviceType strings filled from JSON.
 * The class and its toString are final, so no subclass can change the log format. Null fields
 * print as null inside quotes.
 */
package com.huawei.hilink.framework.kit.entity.mqtt;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

// MQTT消息Header
public final class MqttResHeaderEntity implements Serializable {
    // 消息类型
    @JSONField(name = "category")
    public String category;
    // 子通知类型
    @JSONField(name = "notifyType")
    public String notifyType;
    // 服务名
    @JSONField(name = "serviceType")
    public String serviceType;

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("MqttResHeaderEntity{");
        sb.append("category='").append(category).append('\'');
        sb.append(", notifyType='").append(notifyType).append('\'');
        sb.append(", serviceType='").append(serviceType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
