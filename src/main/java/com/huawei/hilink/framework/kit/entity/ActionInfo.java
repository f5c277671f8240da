/*
 * Holds three ints bound by fastjson to the keys action, flag and version; any key missing from
 * the JSON leaves 0.
 */
package com.huawei.hilink.framework.kit.entity;

import com.alibaba.fastjson.annotation.JSONField;

public final class ActionInfo {
    @JSONField(name = "action")
    public int action;

    @JSONField(name = "flag")
    public int flag;

    @JSONField(name = "version")
    public int version;
}
