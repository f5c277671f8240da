package com.huawei.hilink.framework.kit.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.hilink.framework.kit.utils.MaskUtils;

import java.io.Serializable;

/**
 * All fields are public and mutable. isMerged is a primitive boolean, so it reads as false when
 * unset.
 */
public class HomeInfoEntity implements Serializable {
    @JSONField(name = "confirmStatus")
    public String confirmStatus;

    @JSONField(name = "description")
    public String description;

    @JSONField(name = "homeId")
    public String homeId;

    @JSONField(name = "merged")
    public boolean isMerged;

    @JSONField(name = "name")
    public String name;

    @JSONField(name = "role")
    public String role;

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
        final StringBuilder buf = new StringBuilder("HomeInfoEntity{");
        // Only homeId is masked. isMerged is printed inside quotes, like the string fields.
        buf.append("homeId='").append(MaskUtils.maskSensitive(homeId)).append('\'');
        buf.append(", name='").append(name).append('\'');
        buf.append(", isMerged='").append(isMerged).append('\'');
        buf.append(", description='").append(description).append('\'');
        buf.append(", role='").append(role).append('\'');
        buf.append(", confirmStatus='").append(confirmStatus).append('\'');
        buf.append('}');
        return buf.toString();
    }
}
