package com.huawei.hilink.framework.kit.entity;

import com.a.a.a.b;

import java.io.Serializable;

/**
 * The numeric fields are boxed Integers, so they stay null when unset and print as "null", not 0.
 */
public final class TransInfoEntity implements Serializable {
    @b(b = "bigGroupId")
    public String bigGroupId;

    @b(b = "colorTemperatureColor")
    public Integer colorTemperatureColor;

    @b(b = "colour")
    public Integer colour;

    @b(b = "conflictType")
    public String conflictType;

    @b(b = "groupId")
    public String groupId;

    @b(b = "label")
    public String label;

    @b(b = "promptInfo")
    public Integer promptInfo;

    @Override
    public String toString() {
        // String fields are quoted and numeric ones are not. No field is masked.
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
