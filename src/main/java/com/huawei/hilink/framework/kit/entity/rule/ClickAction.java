package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public final class ClickAction implements Serializable {
    /**
     * 点击行为类型
     */
    @JSONField(name = "type")
    public int type;

    /**
     * 行为参数
     */
    @JSONField(name = "param")
    public ParamJsonObject param;

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("ClickAction{");
        sb.append("mType=").append(type);
        // param is appended as an Object, so a null param is printed as "null".
        sb.append(", mParameter=").append(param);
        sb.append('}');
        return sb.toString();
    }
}
