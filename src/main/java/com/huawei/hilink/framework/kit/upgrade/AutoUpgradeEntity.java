/*
 * Bean with one string field that fastjson maps to the JSON key type, and a toString that prints
 * it.
 */
package com.huawei.hilink.framework.kit.upgrade;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 自动更新开关实体
 */
public class AutoUpgradeEntity {
    @JSONField(name = "type")
    public String type;

    @Override
    public String toString() {
        return "AutoUpgradeEntity{" + "type='" + type + '}';
    }
}
