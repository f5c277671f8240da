/*
 * Holds group, label and colour values bound by fastjson from keys that match the field names.
 * toString prints every field, ending with bigGroupId.
 */
package com.huawei.hilink.framework.kit.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public final class TransInfoEntity implements Serializable {
    @JSONField(name = "bigGroupId")
    public String bigGroupId;

    /**
     * The three number fields are boxed Integer, so a missing key leaves null, which toString
     * prints as null rather than 0.
     */
    @JSONField(name = "colorTemperatureColor")
    public Integer colorTemperatureColor;

    @JSONField(name = "colour")
    public Integer colour;

    @JSONField(name = "conflictType")
    public String conflictType;

    @JSONField(name = "groupId")
    public String groupId;

    @JSONField(name = "label")
    public String label;

    @JSONField(name = "promptInfo")
    public Integer promptInfo;

    @Override
    public String toString() {
        // String fields print in quotes and Integer fields print bare, so a null string shows as
        // 'null' inside quotes.
        StringBuilder builder = new StringBuilder("TransInfoEntity{");
        builder.append("groupId='").append(groupId).append('\'');
        builder.append(", label='").append(label).append('\'');
        builder.append(", conflictType='").append(conflictType).append('\'');
        builder.append(", promptInfo=").append(promptInfo);
        builder.append(", colour=").append(colour);
        builder.append(", colorTemperatureColor=").append(colorTemperatureColor);
        builder.append(", bigGroupId='").append(bigGroupId).append('\'');
        builder.append('}');
        return builder.toString();
    }
}
