/*
 * Holds one room's id, names and type, bound by fastjson; the JSON key i18nkey is all lowercase
 * while the field is i18nKey.
 */
package com.huawei.hilink.framework.kit.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class RoomEntity {
    @JSONField(name = "description")
    public String description;

    @JSONField(name = "i18nkey")
    public String i18nKey;

    /**
     * A boxed Long, so a missing roomId stays null and toString prints null.
     */
    @JSONField(name = "roomId")
    public Long roomId;

    @JSONField(name = "type")
    public String type;

    @JSONField(name = "value")
    public String value;

    @JSONField(name = "zhValue")
    public String zhValue;

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("Room{");
        // The toString labels differ from the field names: mId is roomId, mName is value, mZhValue
        // is zhValue and mInitializeKey is i18nKey.
        buffer.append("mId=").append(roomId);
        buffer.append(", mName='").append(value);
        buffer.append(", mZhValue='").append(zhValue);
        buffer.append(", mInitializeKey='").append(i18nKey);
        buffer.append(", mType='").append(type).append('\'');
        buffer.append(", mDescription='").append(description).append('}');
        return buffer.toString();
    }
}
