package com.huawei.hilink.framework.kit.upgrade;

import com.a.a.a.b;

/**
 * 自动更新开关实体
 */
public class AutoUpgradeEntity {
    /**
     * Not Serializable, unlike the rule entities in this kit.
     */
    @b(b = "type")
    public String type;

    @Override
    public String toString() {
        return "AutoUpgradeEntity{" + "type='" + type + '}';
    }
}
