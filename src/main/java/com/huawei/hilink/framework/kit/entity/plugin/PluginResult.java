/*
 * Result of a plugin command, mapped from the cmdType, data, errcode and plugin JSON keys.
 */
package com.huawei.hilink.framework.kit.entity.plugin;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.JSONObject;

public class PluginResult {
    @JSONField(name = "cmdType")
    public int cmdType;

    @JSONField(name = "data")
    public JSONObject data;

    @JSONField(name = "errcode")
    public int errcode;

    @JSONField(name = "plugin")
    public String plugin;

    /**
     * Prints only errcode, plugin and cmdType, with no class-name prefix; the data object is left
     * out of the log line.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("");
        sb.append("errcode:").append(errcode);
        sb.append(", plugin:").append(plugin);
        sb.append(", cmdType:").append(cmdType);
        return sb.toString();
    }
}
