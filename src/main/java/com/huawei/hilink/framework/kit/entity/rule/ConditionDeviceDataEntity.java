/*
 * Device data condition that selects a device property through deviceInfo (device type and path)
 * and tests it with the operator and value strings, alongside a strategy, a duration and its own
 * transInfo. Operator and value stay strings, and nothing here evaluates them.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.hilink.framework.kit.entity.TransInfoEntity;

public class ConditionDeviceDataEntity extends BaseConditionEntity {
    /**
     * 设备信息
     */
    @JSONField(name = "deviceInfo")
    public DeviceInfoEntity deviceInfo;
    /**
     * 比较操作符
     */
    @JSONField(name = "operator")
    public String operator;
    /**
     * 比较值
     */
    @JSONField(name = "value")
    public String value;
    /**
     * 结果考察策略实体
     */
    @JSONField(name = "strategy")
    public StrategyEntity strategy;
    /**
     * 时长
     */
    @JSONField(name = "duration")
    public int duration;
    /**
     * 透传信息
     */
    @JSONField(name = "transInfo")
    public TransInfoEntity transInfo;

    /**
     * 重写toString方法
     *
     * @return String
     */
    public String toString() {
        // Prints every field, including the inherited type, id and pushMsg. deviceInfo, strategy
        // and transInfo are nested through their own toString, and each prints "null" when absent.
        final StringBuilder sb = new StringBuilder("ConditionDeviceDataEntity{");
        sb.append("type='").append(type).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", pushMsg='").append(pushMsg).append('\'');
        sb.append(", mDeviceInfo=").append(deviceInfo);
        sb.append(", mOperator='").append(operator).append('\'');
        sb.append(", mValue='").append(value).append('\'');
        sb.append(", mStrategy=").append(strategy);
        sb.append(", mDuration=").append(duration);
        sb.append(", mTransparentInfo=").append(transInfo);
        sb.append('}');
        return sb.toString();
    }

}
