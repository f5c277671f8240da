package com.huawei.hilink.framework.kit.entity;

import com.a.a.a.b;

public class RoomEntity {
    @b(b = "description")
    public String description;

    @b(b = "i18nkey")
    public String i18nKey;

    @b(b = "roomId")
    public Long roomId;

    @b(b = "type")
    public String type;

    @b(b = "value")
    public String value;

    @b(b = "zhValue")
    public String zhValue;

    @Override
    public String toString() {
        // The labels use m-prefixed names: mName shows value, and mInitializeKey shows i18nKey. A
        // null roomId prints as "null".
        StringBuffer buffer = new StringBuffer("Room{");
        buffer.append("mId=").append(roomId);
        buffer.append(", mName='").append(value);
        buffer.append(", mZhValue='").append(zhValue);
        buffer.append(", mInitializeKey='").append(i18nKey);
        buffer.append(", mType='").append(type).append('\'');
        buffer.append(", mDescription='").append(description).append('}');
        return buffer.toString();
    }
}
