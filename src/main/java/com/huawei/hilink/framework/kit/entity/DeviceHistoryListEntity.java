package com.huawei.hilink.framework.kit.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * The paging counts are primitive longs, so unset ones read as 0, while an unset list stays null.
 */
public class DeviceHistoryListEntity {
    @JSONField(name = "list")
    public List<Object> list;

    @JSONField(name = "pageNo")
    public long pageNo;

    @JSONField(name = "pageSize")
    public long pageSize;

    @JSONField(name = "timeMills")
    public long timeMills;

    @JSONField(name = "totalCount")
    public long totalCount;

    /**
     * Returns a string representation of the object. In general, the {@code toString} method
     * returns a string that "textually represents" this object. The result should be a concise but
     * informative representation that is easy for a person to read. It is recommended that all
     * subclasses override this method.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        // The numeric fields are printed inside quotes like strings, and a null list prints as
        // "null". No field is masked here.
        StringBuilder builder = new StringBuilder("DeviceHistoryListEntity{");
        builder.append("totalCount='").append(totalCount).append('\'');
        builder.append(", pageNo='").append(pageNo).append('\'');
        builder.append(", pageSize='").append(pageSize).append('\'');
        builder.append(", list='").append(list).append('\'');
        builder.append(", timeMills='").append(timeMills).append('\'');
        builder.append('}');
        return builder.toString();
    }
}
