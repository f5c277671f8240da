package com.huawei.hilink.framework.kit.entity;

import com.a.a.a.b;

/**
 * Three plain int fields; any field left unset reads as 0.
 */
public final class ActionInfo {
    @b(b = "action")
    public int action;

    @b(b = "flag")
    public int flag;

    @b(b = "version")
    public int version;
}
