package com.huawei.hilink.framework.kit.entity;

import com.a.a.a.b;

import java.util.List;

/**
 * The paging counts are primitive longs, so unset ones read as 0, while an unset list stays null.
 */
public class DeviceHistoryListEntity {
    @b(b = "list")
    public List<Object> list;

    @b(b = "pageNo")
    public long pageNo;

    @b(b = "pageSize")
    public long pageSize;

    @b(b = "timeMills")
    public long timeMills;

    @b(b = "totalCount")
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
