package com.huawei.hilink.framework.kit.entity.plugin;

import com.a.a.a.b;
import com.a.a.e_2;

public class PluginResult {
    @b(b = "cmdType")
    public int cmdType;

    @b(b = "data")
    public e_2 data;

    @b(b = "errcode")
    public int errcode;

    @b(b = "plugin")
    public String plugin;

    @Override
    public String toString() {
        // data is not printed. Only errcode, plugin and cmdType appear, with no class-name prefix.
        final StringBuilder sb = new StringBuilder("");
        sb.append("errcode:").append(errcode);
        sb.append(", plugin:").append(plugin);
        sb.append(", cmdType:").append(cmdType);
        return sb.toString();
    }
}
