package com.huawei.hilink.framework.kit.entity.rule;

import java.io.Serializable;

import com.a.a.a.b;
import com.huawei.hilink.framework.kit.utils.MaskUtils;

public final class ContentTemplate implements Serializable {
    /**
     * 标题
     */
    @b(b = "title")
    public String title;

    /**
     * 内容
     */
    @b(b = "content")
    public String content;

    /**
     * 类型
     */
    @b(b = "type")
    public int type;

    /**
     * 扩展字段
     */
    @b(b = "ext")
    public String ext;

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("ContentTemplate{");
        sb.append("mTitle='").append(title).append('\'');
        sb.append(",mContent='").append(content).append('\'');
        sb.append(",mType='").append(type).append('\'');
        // Only ext goes through MaskUtils.maskSensitive. The int type is printed inside single
        // quotes, like the strings.
        sb.append(",mExtend='").append(MaskUtils.maskSensitive(ext)).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
